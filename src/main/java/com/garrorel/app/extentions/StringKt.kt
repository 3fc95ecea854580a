/*
 * Text helpers for card titles, phone numbers and names, plus clipboard copying that confirms with
 * a toast. Phone formatting keeps only digits, * and # before passing the number to
 * PhoneNumberUtils, and falls back to the original string when formatting returns null.
 */
@file:JvmName("StringKt")

package com.garrorel.app.extentions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.widget.Toast

import com.garrorel.app.R

import java.util.Locale

// Breaks a long card title of two to five words into two lines.
fun String.addToCardSplits(): String {
    var card: String = this
    // Titles of 10 characters or fewer are returned unchanged.
    if (this.length > 10) {
        val cardTxt = this.split(" ")
        if (cardTxt.size > 0) {
            card = when(cardTxt.size) {
                2 -> {
                    cardTxt[0] + "\n" + cardTxt[1]
                }
                3 -> {
                    when {
                        // Both sums contain the middle word, so this compares the first and third
                        // words, and the middle word joins the shorter one, or the first on a tie;
                        // for "ab cde fghij", 2+3 <= 3+5 gives "ab cde" and "fghij".
                        cardTxt[0].length + cardTxt[1].length <= cardTxt[1].length + cardTxt[2].length -> {
                            cardTxt[0] + " " + cardTxt[1] + "\n" + cardTxt[2]
                        }
                        cardTxt[0].length + cardTxt[1].length > cardTxt[1].length + cardTxt[2].length -> {
                            cardTxt[0] + "\n" + cardTxt[1] + " " + cardTxt[2]
                        }
                        else -> {
                            ""
                        }
                    }
                }
                4 -> {
                    cardTxt[0] + " " + cardTxt[1] + "\n" + cardTxt[2] + " " + cardTxt[3]
                }
                5 -> {
                    cardTxt[0] + " " + cardTxt[1] + "\n" + cardTxt[2] + " " + cardTxt[3] + " " + cardTxt[4]
                }
                else -> {
                    ""
                }
            }
            // One word, or more than five, yields an empty string in the when above and is
            // restored to the original title here.
            if (card.isEmpty()) {
                card = this
            }
        }
    }
    return card
}

fun String.toPhone(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // On API 21 and up the default locale's country selects the grouping rules.
        PhoneNumberUtils.formatNumber(clearNonPhoneChars(), Locale.getDefault().country)
    } else {
        @Suppress("DEPRECATION")
        PhoneNumberUtils.formatNumber(clearNonPhoneChars())
    } ?: this

fun String.clearNonPhoneChars() = replace("[^\\d*#]".toRegex(), "")

/**
 * Capitalizes the first character and lowercases the rest in the default locale; an empty string
 * makes substring(0, 1) throw.
 */
fun String.formatName() = "${this.substring(0, 1).uppercase(Locale.getDefault())}${this.substring(1).lowercase(Locale.getDefault())}"

fun Context.copyToClipboard(text: CharSequence, message: Int) {
    with(getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager) {
        val clip: ClipData = ClipData.newPlainText(getString(R.string.information), text)
        setPrimaryClip(clip)
    }
    // The toast shows the given string resource, not the copied text.
    Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show()
}

fun Context.copyToClipboardFromWebView(text: CharSequence, message: Int) {
    var subString: String = text.toString()
    // Keeps only the text after the last semicolon and drops closing braces, so "a; b}" becomes
    // "b"; text without a semicolon is kept whole.
    subString = subString.split(";").last().replace("}","")
    subString = subString.trim().toString()
    with(getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager) {
        val clip: ClipData = ClipData.newPlainText(getString(R.string.information), subString)
        setPrimaryClip(clip)
    }
    Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show()
}
