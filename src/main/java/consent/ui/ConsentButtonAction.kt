/*
 * Maps each banner action type one-to-one onto a button action; SAVE_SETTINGS becomes SAVE and
 * MANAGE_SETTINGS becomes MORE.
 */
package consent.ui

import banner.ConsentActionType

internal enum class ConsentButtonAction {
    ACCEPT_ALL, DENY_ALL, SAVE, MORE, OK;

    companion object {
        /**
         * The when has no else branch, so a new ConsentActionType constant breaks compilation here
         * until it is mapped.
         */
        fun fromType(type: ConsentActionType): ConsentButtonAction = when (type) {
            ConsentActionType.ACCEPT_ALL       -> ACCEPT_ALL
            ConsentActionType.DENY_ALL         -> DENY_ALL
            ConsentActionType.SAVE_SETTINGS    -> SAVE
            ConsentActionType.MANAGE_SETTINGS  -> MORE
            ConsentActionType.OK               -> OK
        }
    }
}
