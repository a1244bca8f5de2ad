/*
 * Wraps the notifications list, which has a getter and no setter.
 */
package com.solvonex.memasik.api.response;

import java.util.List;

public class NotificationsResponse {
    private List<Notification> notifications;

    public List<Notification> getNotifications() { return notifications; }
}
