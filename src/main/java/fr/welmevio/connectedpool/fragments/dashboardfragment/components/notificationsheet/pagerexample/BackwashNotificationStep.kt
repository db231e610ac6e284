package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.pagerexample

// Pages of the backwash notification pager: Welcome, Send, then the backwash information pages
enum class BackwashNotificationStep {
    Welcome,
    Send,
    GoToBackwashInformation,
    Introduction,
    Recommendations,
    RechargeCode;

    companion object {
        /**
         * Returns the steps as a List, in declaration order.
         */
        fun values(): List<BackwashNotificationStep> = BackwashNotificationStep.values().asList()
    }
}
