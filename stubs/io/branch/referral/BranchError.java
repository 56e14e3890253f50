// Stand-in for the Branch SDK's BranchError: the error a Branch call reports.
package io.branch.referral;

public class BranchError {
}
