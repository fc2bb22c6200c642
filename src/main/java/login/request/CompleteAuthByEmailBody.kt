/*
 * Serializable request body pairing a code with its operation id and an email address.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompleteAuthByEmailBody(
    private val code: String,
    @SerialName("operation_id")
    private val operationId: String,
    private val email: String
)
