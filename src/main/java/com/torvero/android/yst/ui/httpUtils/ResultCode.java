package com.torvero.android.yst.ui.httpUtils;

/**
 * Result of ResultCodeParse.parse; nothing in the SDK reads its members.
 */
public class ResultCode {
}
