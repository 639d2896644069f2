package com.veldelix.calculator.Models;

/**
 * One chat message as stored under Chats/self/friend: its text (or a picture's download address),
 * the sender's uid and the sender's name.
 */
public class Message {

    /**
     * The field names are the stored keys, message, sender_id and name, as the tests read them
     * back.
     */
    private String message;
    private String sender_id;
    private String name;

    // Needed to read a message back from the database.
    public Message() {
    }

    public Message(String message, String sender_id, String name) {
        this.message = message;
        this.sender_id = sender_id;
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public String getSender_id() {
        return sender_id;
    }
}
