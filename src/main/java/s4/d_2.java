package s4;

/**
 * The continuation a suspending call resumes; the sequence scope only passes it on.
 */
public interface d_2 {
}
