package com.mirino.batterysaver;

/**
 * Page 2 of the pager: the same viewless page fragment as Android.
 */
public class Windows extends Android {
}
