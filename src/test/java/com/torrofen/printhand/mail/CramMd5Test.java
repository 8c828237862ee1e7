package com.torrofen.printhand.mail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CramMd5Test {

    // RFC 2195, section 2
    @Test
    public void answersTheRfcExample() {
        String challenge = "PDE4OTYuNjk3MTcwOTUyQHBvc3RvZmZpY2UucmVzdG9uLm1jaS5uZXQ+";
        assertEquals("dGltIGI5MTNhNjAyYzdlZGE3YTQ5NWI0ZTZlNzMzNGQzODkw", CramMd5.cramMd5Response("tim", "tanstaaftanstaaf", challenge));
    }

}
