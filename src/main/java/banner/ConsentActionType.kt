package banner

/** The actions a consent banner's buttons can take. */
enum class ConsentActionType { ACCEPT_ALL, DENY_ALL, SAVE_SETTINGS, MANAGE_SETTINGS, OK }
