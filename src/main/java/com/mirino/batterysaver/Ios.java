package com.mirino.batterysaver;

/**
 * Page 1 of the pager: the same viewless page fragment as Android.
 */
public class Ios extends Android {
}
