package h5;

/**
 * Base of SequenceImpl; no member of it is used in the tree.
 */
class q_2 {
}
