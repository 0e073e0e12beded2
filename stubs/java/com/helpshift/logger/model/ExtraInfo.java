// Stand-in for the support desk SDK's log extra-info record; callers pass none.
package com.helpshift.logger.model;

public class ExtraInfo {
}
