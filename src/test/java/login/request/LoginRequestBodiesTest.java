/*
 * Encodes each login request body with kotlinx.serialization's default Json and compares the exact
 * text, so both the snake_case keys and their order are fixed. A second test encodes a
 * GetAttributesBody with null ids and decodes it back, checking that the nulls are written out and
 * that the decoded body equals the original.
 */
package login.request;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import kotlinx.serialization.json.Json;

public class LoginRequestBodiesTest {
    /**
     * Default settings print compactly, so the expected strings hold no spaces.
     */
    private final Json json = Json.Default;

    @Test
    public void bodiesEncodeWithTheirOwnKeys() {
        assertEquals("{\"code\":\"123456\",\"operation_id\":\"op-1\",\"email\":\"a@b.c\"}",
                json.encodeToString(CompleteAuthByEmailBody.Companion.serializer(),
                        new CompleteAuthByEmailBody("123456", "op-1", "a@b.c")));
        assertEquals("{\"code\":\"123456\",\"operation_id\":\"op-2\",\"phone_number\":\"+100200\"}",
                json.encodeToString(CompleteAuthByPhoneBody.Companion.serializer(),
                        new CompleteAuthByPhoneBody("123456", "op-2", "+100200")));
        // publisher_project_id is written as the number 7, not as a string.
        assertEquals("{\"keys\":[\"level\",\"gems\"],\"publisher_project_id\":7,\"user_id\":\"u-9\"}",
                json.encodeToString(GetAttributesBody.Companion.serializer(),
                        new GetAttributesBody(Arrays.asList("level", "gems"), 7, "u-9")));
        assertEquals("{\"code\":\"social-code\"}",
                json.encodeToString(GetCodeBySocialCodeBody.Companion.serializer(),
                        new GetCodeBySocialCodeBody("social-code")));
    }

    @Test
    public void missingIdsAreSentAsNullAndReadBack() {
        GetAttributesBody body = new GetAttributesBody(Arrays.asList("level"), null, null);
        String text = json.encodeToString(GetAttributesBody.Companion.serializer(), body);
        assertEquals("{\"keys\":[\"level\"],\"publisher_project_id\":null,\"user_id\":null}", text);
        // Decoding makes a new object, so this passes only if the body's equals compares its
        // fields.
        assertEquals(body, json.decodeFromString(GetAttributesBody.Companion.serializer(), text));
    }
}
