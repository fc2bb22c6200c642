/*
 * Declares an empty final class with no members.
 */
package com.obsalia.library.notifications;

public final class NotificationsUtil {

}
