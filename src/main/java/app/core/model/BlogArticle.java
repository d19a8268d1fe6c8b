/*
 * Set once through a constructor and exposed only through getters; there are no setters. The two
 * constructors differ only in whether image details are supplied.
 */
package app.core.model;

/**
 * One article of a store blog.
 */
public class BlogArticle {

    private String title;
    private String publishedAt;
    private String body_html;
    private String author;
    private String imageUrl;

    public BlogArticle(String id, String title, String publishedAt, String bodyHtml, String blogId, String author) {
        // The short form delegates with an empty image link and a size of zero, so getImageUrl
        // returns "" rather than null for an article without an image.
        this(id, title, publishedAt, bodyHtml, blogId, author, "", 0, 0);
    }

    public BlogArticle(String id, String title, String publishedAt, String bodyHtml, String blogId, String author,
                       String imageUrl, int imageWidth, int imageHeight) {
        this.title = title;
        this.publishedAt = publishedAt;
        this.body_html = bodyHtml;
        this.author = author;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public String getBody_html() {
        return body_html;
    }

    public String getAuthor() {
        return author;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
