/*
 * Maps history ids to HistoryStacks and keeps them in a doubly linked list ordered by use, with
 * the oldest at the head and the newest at the tail. The LinkedHashMap is used only for lookups;
 * the order comes from the node links. getStack with bumpDown and putStack move a node to the
 * tail, so oldestId names the stack used least recently, which HistoryManager trims first.
 */
package com.video.animation.maker.canvas.history;

import android.text.TextUtils;

import java.util.LinkedHashMap;

public class HistoryRegistry {

    private class HistoryNode {

        String id;
        HistoryStack stack;

        HistoryNode prev;
        HistoryNode next;

        @Override
        public String toString() {
            return "historyId=" + id + " prev=" + (prev != null) + " next=" + (next != null);
        }
    }

    private final LinkedHashMap<String, HistoryNode> stacks;

    private HistoryNode head;
    private HistoryNode tail;

    public HistoryRegistry() {
        this.stacks = new LinkedHashMap<String, HistoryNode>();
    }

    /**
     * Overwrites result[0] with the total bytes and result[1] with the total events of all stacks,
     * so the array needs at least two entries; with no stacks both are 0.
     */
    public void computeTotals(int[] result) {

        // Alias nodes
        HistoryNode node = head;

        result[0] = 0; // totalSize
        result[1] = 0; // totalEvents

        while (node != null) {
            result[0] += node.stack.getTotalSize();
            result[1] += node.stack.getEventCount();
            node = node.next;
        }
    }

    /**
     * Returns null for an unknown id. With bumpDown, the found node also moves to the tail.
     */
    public HistoryStack getStack(String historyId, boolean bumpDown) {

        HistoryNode node;
        HistoryStack stack = null;

        // Check if History exists in registry
        if (stacks.containsKey(historyId)) {

            node = stacks.get(historyId);
            // Example: with the order A, B, C, getStack("A", true) leaves B, C, A. A node that is
            // already the tail, found by comparing ids, stays where it is.
            if (bumpDown && !TextUtils.equals(node.id, tail.id)) {

                // Move node to tail
                unlinkNode(node);
                node.next = null;
                node.prev = tail;
                tail.next = node;
                tail = node;
            }

            stack = node.stack;
        }

        return stack;
    }

    /**
     * A null stack throws NullPointerException. A known id moves to the tail; a new id is added at
     * the tail and becomes the head too if the list was empty.
     */
    public void putStack(String historyId, HistoryStack stack) {

        HistoryNode node;

        if (stack == null) {
            throw new NullPointerException("Can not pass a null HistoryStack!");
        }

        // Check if History exists in registry
        if (stacks.containsKey(historyId)) {

            // Bump stack down the tail
            node = stacks.get(historyId);
            if (!TextUtils.equals(node.id, tail.id)) {

                // Move node to tail
                unlinkNode(node);
                node.next = null;
                node.prev = tail;
                tail.next = node;
                tail = node;
            }

            // When an id gets a different stack, the old stack is cleared, which disposes its
            // events.
            if (node.stack != stack) {
                node.stack.clear();
                node.stack = stack;
            }

        } else {

            // Create and track new node
            node = new HistoryNode();
            node.id = historyId;
            node.stack = stack;

            if (tail == null) {
                // Empty
                tail = node;
                head = node;

            } else {
                // Append node to tail
                node.next = null;
                node.prev = tail;
                tail.next = node;
                tail = node;
            }

            // Track node
            stacks.put(historyId, node);
        }
    }

    public String oldestId() {
        return head != null ? head.id : null;
    }

    public HistoryStack removeStack(String historyId) {

        HistoryStack stack = null;
        HistoryNode node = stacks.remove(historyId);
        if (node != null) {
            unlinkNode(node);
            stack = node.stack;
        }

        return stack;
    }

    /**
     * Only updates the neighbours and head or tail. The node keeps its own prev and next, so a
     * caller that links it in again must set them, as getStack and putStack do.
     */
    private void unlinkNode(HistoryNode node) {

        HistoryNode next = node.next;
        HistoryNode prev = node.prev;

        if (prev != null) {
            prev.next = next;

        } else {
            // Node was head
            head = next;
        }

        if (next != null) {
            next.prev = prev;

        } else {
            // Node was tail
            tail = prev;
        }
    }
}
