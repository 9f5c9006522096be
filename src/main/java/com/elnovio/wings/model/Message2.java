/*
 * Holds one message row with every value as a string, timeStamp and status included; nothing here
 * parses or checks them.
 */
package com.elnovio.wings.model;

/**
 * One row of tbl_messages. type is "151" for a text message and "d_sec" for a date header;
 * direction is AppConfig.directionIncoming or "2" (outgoing).
 */
public final class Message2 {
    public String messageId;
    public String direction;
    public String toFrom;
    public String type;
    public String body;
    public String date;
    public String time;
    public String timeStamp;
    public String status;

    /**
     * Leaves every field null, for callers that fill fields one by one.
     */
    public Message2() {
    }

    /**
     * The first argument becomes messageId; the rest follow the field order.
     */
    public Message2(String id, String direction, String toFrom, String type, String body, String date,
            String time, String timeStamp, String status) {
        this.messageId = id;
        this.direction = direction;
        this.toFrom = toFrom;
        this.type = type;
        this.body = body;
        this.date = date;
        this.time = time;
        this.timeStamp = timeStamp;
        this.status = status;
    }
}
