/*
 * Checks CommonUtil's validators and number formatting against fixed sample values, covering
 * national ID, resident certificate, mobile number, e-mail and thousands grouping.
 */
package app.config.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CommonUtilTest {
    @Test
    fun nationalIdChecksCitizenAndBothResidentFormats() {
        assertTrue(CommonUtil.isValidNationalId("A123456789"))
        assertTrue(CommonUtil.isValidNationalId("a123456789"))
        // This differs from the accepted A123456789 only in its last digit, so that digit is
        // checked against the others.
        assertFalse(CommonUtil.isValidNationalId("A123456788"))
        assertTrue(CommonUtil.isValidNationalId("AA00000009"))
        assertFalse(CommonUtil.isValidNationalId("AA00000008"))
        assertTrue(CommonUtil.isValidNationalId("A800000005"))
        // This matches the accepted A800000005 except for its second character, where 8 passes and
        // 3 does not.
        assertFalse(CommonUtil.isValidNationalId("A300000005"))
        assertFalse(CommonUtil.isValidNationalId(null))
        assertTrue(CommonUtil.isValidResidentCertificate("a123456789"))
        // The resident certificate check takes a lowercase letter but refuses the two-letter form
        // that isValidNationalId accepts.
        assertFalse(CommonUtil.isValidResidentCertificate("AA00000009"))
    }

    @Test
    fun phoneEmailAndAmountRules() {
        assertTrue(CommonUtil.isMobileNumber("0912345678"))
        assertFalse(CommonUtil.isMobileNumber("0212345678"))
        // Nine digits are refused even with the 09 prefix.
        assertFalse(CommonUtil.isMobileNumber("091234567"))
        assertTrue(CommonUtil.isValidEmail("a.b@example.com"))
        assertFalse(CommonUtil.isValidEmail("a.b@example"))
        assertEquals("1,234,567", CommonUtil.formatThousands(1234567))
    }
}
