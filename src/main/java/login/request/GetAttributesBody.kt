/*
 * Serializable request body listing attribute keys, plus a project id and a user id that may each
 * be null.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetAttributesBody(
    private val keys: List<String>,
    @SerialName("publisher_project_id")
    private val publisherProjectId: Int?,
    @SerialName("user_id")
    private val userId: String?
)
