/*
 * Class with no members; its instances carry no data.
 */
package com.elnovio.wings.model;

public final class EmptyRecord {
}
