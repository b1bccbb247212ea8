/*
 * Declares an empty public class with no fields or methods.
 */
package com.garmelin.tpmobi.vohm_native;

public class Placeholder {
}
