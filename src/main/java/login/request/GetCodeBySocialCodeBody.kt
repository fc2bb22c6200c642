/*
 * Serializable request body that carries a single code field.
 */
package login.request

import kotlinx.serialization.Serializable

@Serializable
data class GetCodeBySocialCodeBody(
    private val code: String
)
