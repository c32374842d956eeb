package au.com.welvetro.mccsync

import kotlin.math.ceil
import kotlin.math.max

// Placement of the NOTE pill below the status card, kept clear of the top-bar card row.
// All edges are absolute screen px.
object NoteFit {
    // Smallest room beside the card row in which the pill is kept clear of it.
    const val MIN_ROOM_PX = 220

    // Right edge a measured pill must keep. `coverLeft` = where the top-bar card row starts on screen
    // (null = not measured yet, hold the default); `gap` = the space kept between the pill and the row.
    // When there is too little room beside the cards, the default margin is kept.
    fun rightMargin(parentW: Int, leftMargin: Int, margin: Int, coverLeft: Float?, gap: Int): Int {
        coverLeft ?: return margin
        // Example: coverLeft 700, gap 16 and leftMargin 24 give room 660, enough to clear the
        // cards.
        val room = coverLeft.toInt() - gap - leftMargin
        if (coverLeft >= parentW || room < MIN_ROOM_PX) return margin // cards off-screen, or no room
        // On a 1080-wide parent that gives 1080 − 700 + 16 = 396, and it is never below margin.
        return max(margin, parentW - coverLeft.toInt() + gap)
    }

    // Left edge: centre the pill in the gap between the left margin and `rightLimit`.
    fun left(leftLimit: Int, rightLimit: Int, pillW: Int): Int =
        leftLimit + max(0, (rightLimit - leftLimit - pillW) / 2)

    // Top: just under the status card.
    fun underCard(cardBottom: Float, gap: Int): Int = ceil(cardBottom).toInt() + gap
}
