/*
 * Mutable holder for one message: ids, sender, body, an int state and three long time fields.
 */
package com.elnovio.wings.model;

public final class MessageRecord {
    public String chatJid;
    public String messageId;
    public String senderName;
    public long timestamp;
    public long readAt;
    public int state;
    public long deliveredAt;
    public String body;
}
