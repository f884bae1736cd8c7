/*
 * Stand-in for the z/OS RACF PassTicket service, for running off z/OS. RACF cannot run here, so
 * this class makes its own one-time tickets.
 */
package com.ibm.eserver.zos.racf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IRRPassTicket {

    /*
     * RACF limits both the user id and the application name to 8 characters.
     */
    private static final int MAX_NAME_LEN = 8;

    /*
     * A ticket is computed from the time window it is made in, so it changes every window.
     */
    private static final long WINDOW_MILLIS = 10 * 60 * 1000L;

    /*
     * A ticket has 8 characters.
     */
    private static final int TICKET_LEN = 8;

    /*
     * The characters a ticket is made of: upper-case letters and digits.
     */
    private static final String TICKET_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Makes an 8-character one-time ticket for the user id and application name.
     */
    public String generate(String userid, String applid) throws IRRPassTicketGenerationException {

        // Refuse a user id or application name that RACF would not accept
        if (userid == null || userid.isEmpty() || userid.length() > MAX_NAME_LEN) {
            throw new IRRPassTicketGenerationException(8, 1, "user id must be 1 to 8 characters");
        }
        if (applid == null || applid.isEmpty() || applid.length() > MAX_NAME_LEN) {
            throw new IRRPassTicketGenerationException(8, 2, "application name must be 1 to 8 characters");
        }

        return ticket(userid, applid, currentWindow());
    }

    private static long currentWindow() {
        return System.currentTimeMillis() / WINDOW_MILLIS;
    }

    /*
     * Hashes the user id, application name and time window into 8 ticket characters.
     */
    private static String ticket(String userid, String applid, long window) {

        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(new StringBuilder()
                    .append(userid)
                    .append(":")
                    .append(applid)
                    .append(":")
                    .append(window)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256
            throw new IllegalStateException(e);
        }

        StringBuilder ticket = new StringBuilder();
        for (int i = 0; i < TICKET_LEN; i++) {
            ticket.append(TICKET_CHARS.charAt((hash[i] & 0xFF) % TICKET_CHARS.length()));
        }
        return ticket.toString();
    }
}
