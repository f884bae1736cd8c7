/*
 * Stand-in for the z/OS RACF PassTicket service, for running off z/OS: the checked exception that
 * IRRPassTicket throws when a ticket's evaluation fails, with a return code and a reason code.
 */
package com.ibm.eserver.zos.racf;

public class IRRPassTicketEvaluationException extends Exception {

    private final int returnCode;
    private final int reasonCode;

    public IRRPassTicketEvaluationException(int returnCode, int reasonCode, String message) {
        super(message);
        this.returnCode = returnCode;
        this.reasonCode = reasonCode;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(super.toString())
                .append(" (returnCode=")
                .append(returnCode)
                .append(", reasonCode=")
                .append(reasonCode)
                .append(")")
                .toString();
    }
}
