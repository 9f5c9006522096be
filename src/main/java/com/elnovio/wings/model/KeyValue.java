/*
 * Mutable pair of public strings named key and value.
 */
package com.elnovio.wings.model;

public final class KeyValue {
    public String key;
    public String value;
}
