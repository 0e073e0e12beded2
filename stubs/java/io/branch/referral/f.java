// Stand-in for the Branch deep link SDK: an error (a is its message).
package io.branch.referral;

public class f {
    public final String a;

    public f(String message) {
        a = message;
    }
}
