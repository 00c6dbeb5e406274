/*
 * Holds a booking's product name and reminder date, both assigned before use.
 */
package uts.sdk.modules.apfReminder

class BookingInfo {
    /**
     * Reading this property before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var productName: String;
    lateinit var reminderDate: String;
}
