package app.core.model;

/**
 * One article of a store blog.
 */
public class BlogArticle {

    private String id;
    private String title;
    private String publishedAt;
    private String body_html;
    private String blogId;
    private String author;
    private String imageUrl;
    private int imageWidth;
    private int imageHeight;

    public BlogArticle(String id, String title, String publishedAt, String bodyHtml, String blogId, String author) {
        this(id, title, publishedAt, bodyHtml, blogId, author, "", 0, 0);
    }

    public BlogArticle(String id, String title, String publishedAt, String bodyHtml, String blogId, String author,
                       String imageUrl, int imageWidth, int imageHeight) {
        this.id = id;
        this.title = title;
        this.publishedAt = publishedAt;
        this.body_html = bodyHtml;
        this.blogId = blogId;
        this.author = author;
        this.imageUrl = imageUrl;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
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

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }
}
