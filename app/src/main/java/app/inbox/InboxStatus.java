package app.inbox;

/**
 * Status of an inbox message, stored and restored by its name.
 */
public enum InboxStatus {
    UNREAD,
    READ,
    DELETED
}
