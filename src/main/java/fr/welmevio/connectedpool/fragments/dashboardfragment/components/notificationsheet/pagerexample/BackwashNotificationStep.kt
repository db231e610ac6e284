package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.pagerexample

// Pages of the backwash notification pager: Welcome, then Send
enum class BackwashNotificationStep {
    Welcome,
    Send;

    companion object {
        /**
         * Returns the steps as a List, in declaration order.
         */
        fun values(): List<BackwashNotificationStep> = BackwashNotificationStep.values().asList()
    }
}
