// Stand-in for the support desk SDK's install error: invalid install data.
package com.helpshift.exceptions;

public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
