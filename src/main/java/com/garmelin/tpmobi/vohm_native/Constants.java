/*
 * Holds the keyword searched for in lower-cased server replies to recognise an error.
 */
package com.garmelin.tpmobi.vohm_native;

public class Constants {
    public static class ErrorKeywords {
        /** Lower case: callers lower-case the server's reply before looking for it. */
        public static final String ERROR_TEXT = "error";
    }
}
