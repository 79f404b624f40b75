package client;

/**
 * The UPNS topic a message arrived on.
 */
public class PushTopic {
    private final String name;

    public PushTopic(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
