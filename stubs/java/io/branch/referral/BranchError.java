// Stand-in for the Branch deep link SDK: an error (getMessage() is its message).
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
