/*
 * Checks the rules behind rescheduling: which group a product name falls into, when a date
 * conflicts with another group's booking, and the next date after the interval is added.
 */
package uts.sdk.modules.apfReminder

import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules behind the next date that a fired alarm moves its booking to.
@RunWith(RobolectricTestRunner::class)
class ReschedulingRulesTest {
    private fun bookings(vararg productAndDate: Pair<String, String>) = UTSArray<BookingInfo>().apply {
        for ((product, date) in productAndDate) push(BookingInfo().also { it.productName = product; it.reminderDate = date })
    }

    @Test
    fun productsFallIntoTheirGroupsByNameAndOthersIntoTheFirst() {
        for (name in listOf("综合液肥", "APF硝态氮", "精华磷 500mL", "浓缩钾", "自由师肥")) assertEquals(name, 1, getProductGroup(name))
        assertEquals(2, getProductGroup("促色铁肥"))
        assertEquals(3, getProductGroup("微量元素"))
        assertEquals(1, getProductGroup("换水"))
    }

    @Test
    fun onlyAnotherGroupOnTheSameNormalizedDateConflicts() {
        assertFalse(hasDateConflict("综合液肥", "2026-03-05", bookings("硝态氮" to "2026-03-05")))
        // The second row's date has a leading space, full-width digits and a zero-width space, yet
        // it normalizes to the same day; its product is in group 2, so it conflicts.
        assertTrue(hasDateConflict("综合液肥", "2026-03-05", bookings("硝态氮" to "2026-03-05", "促色铁肥" to " ２０２６-03-05\u200B")))
        assertFalse(hasDateConflict("微量元素", "2026-03-05", bookings("促色铁肥" to "2026-03-06")))
    }

    @Test
    fun nextDateAddsTheIntervalThenMovesPastOtherGroupsDays() {
        assertEquals("2026-03-02", calculateNextReminderDate("综合液肥", "2026-02-27", 3, bookings()))
        val taken = bookings("促色铁肥" to "2026-03-02", "微量元素" to "2026-03-03", "浓缩钾" to "2026-03-04")
        // 27 Feb plus 3 days is 2 Mar, held by group 2; 3 Mar is held by group 3; 4 Mar is held
        // only by group 1, the same group, so it is the result.
        assertEquals("2026-03-04", calculateNextReminderDate("综合液肥", "2026-02-27", 3, taken))
        assertEquals("2027-01-01", calculateNextReminderDate("微量元素", "2026-12-31", 1, bookings("微量元素" to "2027-01-01")))
    }
}
