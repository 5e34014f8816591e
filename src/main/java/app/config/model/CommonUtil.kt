/*
 * Gathers static helpers used across the app: a two-value language code from the device locale,
 * HTML to styled or plain text, checksum checks for national and resident ID numbers, and format
 * checks and formatting for numbers, phones and emails. The companion object also holds shared
 * mutable settings. Where the older Html call is deprecated, the helpers pick the platform API by
 * SDK level.
 */
package app.config.model

import android.os.Build
import android.os.LocaleList
import android.text.Html
import android.text.Spanned
import app.adapter.ArtBannerListData
import java.text.DecimalFormat
import java.util.Locale

class CommonUtil {
    companion object {
        var debugEnabled = false
        var dataList: MutableList<ArtBannerListData> = mutableListOf()
            set(value) {
                field.clear()
                field.addAll(value)
            }
        var timeoutMillis = 3000

        val languageCode: String
            @JvmName("languageCodeValue") get() = getLanguageCode()

        fun getLanguage(): String = getLanguageCode()

        /** 倒數秒數顯示為 mm:ss */
        fun formatDownTime(seconds: Int): String {
            // Minutes are not capped at 59: 125 gives "02:05" and 3600 gives "60:00".
            return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
        }

        fun getLanguageCode(): String {
            // From API 24 the first entry of the user's locale list is used; older versions fall
            // back to the default Locale.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList.getDefault().get(0).language + "-" + LocaleList.getDefault()[0].country.trim()
            } else {
                Locale.getDefault().language + "-" + Locale.getDefault().country.trim()
            }.let {
                // Locale.TAIWAN.language is "zh", so any Chinese locale, such as zh-TW or zh-CN,
                // maps to "CN" and every other language maps to "EN".
                if (it.contains(Locale.TAIWAN.language.trim())) "CN" else "EN"
            }
        }

        fun toSpanned(html: String): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(html)
            }
        }

        /**
         * 檢查國民身份證字號
         */
        fun isValidNationalId(id: String?): Boolean {
            if (id == null || id == "") return false
            // The letters are sorted A to Z, so binarySearch returns a letter's alphabet position,
            // which indexes the three code tables below.
            val letters = charArrayOf('A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z')
            val firstCodes = intArrayOf(1, 10, 19, 28, 37, 46, 55, 64, 39, 73, 82, 2, 11, 20, 48, 29, 38, 47, 56, 65, 74, 83, 21, 3, 12, 30)
            val residentFirstCodes = intArrayOf(1, 10, 9, 8, 7, 6, 5, 4, 9, 3, 2, 2, 11, 10, 8, 9, 8, 7, 6, 5, 4, 3, 11, 3, 12, 10)
            val residentSecondCodes = intArrayOf(0, 8, 6, 4, 2, 0, 8, 6, 2, 4, 2, 0, 8, 6, 0, 4, 2, 0, 8, 6, 4, 2, 6, 0, 8, 4)

            var idUpper = id.uppercase(Locale.getDefault())
            val idArray = idUpper.toCharArray()
            // Regex.matches needs the whole string to match, so only ten-character IDs can pass;
            // the three patterns differ only in the second character.
            val re1 = Regex("[A-Z][1-2][0-9]{8}")
            val re2 = Regex("[A-Z][A-D][0-9]{8}")
            val re3 = Regex("[A-Z][89][0-9]{8}")

            //身分證
            if (re1.matches(idUpper)) {
                var checkSum = firstCodes[letters.binarySearch(idArray[0])]
                for (i in 1..8) {
                    checkSum += idArray[i].digitToInt() * (9 - i)
                }
                // Digits two to nine are weighted 8 down to 1 and added to the letter's code, and
                // the last digit must complete a multiple of 10. For example, a sum of 137 needs
                // check digit 3, and a sum of 140 needs 0 because of the outer % 10.
                return idArray[9].digitToInt() == (10 - checkSum % 10) % 10
            } else
            //居留證
            if (re2.matches(idUpper)) {
                // Here the second character is a letter that adds its own code, so the weighted
                // digits start at index 2 with weight 7.
                var checkSum = residentFirstCodes[letters.binarySearch(idArray[0])] + residentSecondCodes[letters.binarySearch(idArray[1])]
                for (i in 2..8) {
                    checkSum += idArray[i].digitToInt() * (9 - i)
                }
                return idArray[9].digitToInt() == (10 - checkSum % 10) % 10
            } else
            //居留證
            if (re3.matches(idUpper)) {
                // Same weighting as the first branch, but the first letter is looked up in
                // residentFirstCodes.
                var checkSum = residentFirstCodes[letters.binarySearch(idArray[0])]
                for (i in 1..8) {
                    checkSum += idArray[i].digitToInt() * (9 - i)
                }
                return idArray[9].digitToInt() == (10 - checkSum % 10) % 10
            }
            return false
        }

        /**
         * 檢查身分證字號（首碼不分大小寫）
         */
        fun isValidResidentCertificate(id: String): Boolean {
            // 取得身分證字號第一碼的數字表示
            if (id.matches("[a-zA-Z][1-2][0-9]{8}".toRegex())) {
                val codes = intArrayOf(1, 10, 19, 28, 37, 46, 55, 64, 39, 73, 82, 2, 11, 20, 48, 29, 38, 47, 56, 65, 74, 83, 21, 3, 12, 30)
                val alpha = charArrayOf('A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z')
                // Lowercase first letters are accepted by uppercasing before the lookup; only the
                // form with 1 or 2 as the second character is checked.
                val first = codes[alpha.indexOf(id[0].uppercaseChar())]
                var checksum = 0
                // 取得身分證字號第二碼到第九碼的數字表示
                for (i in 1 until 9) {
                    checksum += id[i].digitToInt() * (9 - i)
                }
                // 取得身分證字號末碼的數字表示
                checksum = (10 - (checksum + first) % 10) % 10
                return id[9].digitToInt() == checksum
            }
            return false
        }

        /**
         * 數字千位加上逗號
         */
        fun formatThousands(count: Int): String {
            val df = DecimalFormat("#,###")
            // DecimalFormat groups with the default locale's separator; with a comma separator,
            // 1234567 gives "1,234,567" and -1234 gives "-1,234".
            return df.format(count.toDouble())
        }

        fun isMobileNumber(phone: String): Boolean {
            // Only the length and the leading "09" decide the result: "0912345678" is true, while
            // "0812345678" and "091234567" are false.
            if (phone.length == 10) {
                val prefix = phone.substring(0, 2)
                if (prefix == "09") return true
            }
            return false
        }

        fun isValidEmail(email: String): Boolean {
            val emailRegex = Regex("[a-zA-Z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
            return email.matches(emailRegex)
        }

        fun toPlainText(html: String):String{
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and up, escaped "&lt;br&gt;" becomes "&lt;br/&gt;" before parsing, so
                // the text holds a literal "<br/>"; the older branch leaves "<br>". toString drops
                // all styling.
                Html.fromHtml(html.replace("&lt;br&gt;", "&lt;br/&gt;"), Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(html).toString()
            }
        }
    }
}
