/*
 * Lists the kinds of action a notification can carry.
 */
package fr.welmevio.connectedpool.data_model.models

enum class NotificationActionType {
    Dismissible,
    DisplaysDialog,
    StartNewActivity,
    None,
    Action
}
