/*
 * Outcomes of an insert: success, limit reached, error, or duplicate.
 */
package com.bt.voiceapps.core.common.model;

public enum InsertResult {
    SUCCESS,
    LIMIT_EXCEEDED,
    ERROR,
    DUPLICATE_DETECTED
}
