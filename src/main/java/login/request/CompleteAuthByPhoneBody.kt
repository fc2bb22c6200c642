/*
 * Serializable request body pairing a code with its operation id and phone number; both multiword
 * keys use snake_case.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompleteAuthByPhoneBody(
    private val code: String,
    @SerialName("operation_id")
    private val operationId: String,
    @SerialName("phone_number")
    private val phoneNumber: String
)
