/*
 * Publishing target: createPost reports success; getLastMessage explains any failure.
 */
package net.ia.iawriter.x.export;

public interface PublishingApi {
    boolean createPost(String title, String text);

    String getLastMessage();

}
