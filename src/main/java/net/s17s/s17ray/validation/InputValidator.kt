/*
 * Both patterns are anchored: an address whose ending has two or more letters, and a bare run of 6
 * to 15 digits.
 */
package net.s17s.s17ray.validation

/** The patterns that account fields are checked against before a request is made. */
object InputValidator {

    private val email = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    private val phone = Regex("^[0-9]{6,15}$")

    fun emailRegex(): Regex = email

    fun phoneRegex(): Regex = phone
}
