/**
 * Finds tile paths for Unit objects by a cheapest-first search run in small time slices, one
 * queued request at a time. requestPath queues start and target coordinates for a Unit. update,
 * called repeatedly, takes the oldest request and starts it on one call, then runs search steps
 * for up to 35 ms on each later call, and hands the path or null to the Unit's setPath. Nodes are
 * six-short arrays {x, y, parentX, parentY, cost, sortKey} kept in lists sized by nodeCounts: an
 * open list sorted so the cheapest node is last, a closed list, and a per-step neighbour list.
 */
public final class PathFinder {
    /**
     * Search state as set here: 0 idle, 1 running, 2 path found, 3 ended with no open node left or
     * after cancellation.
     */
    private byte state = 0;
    /**
     * Live node count of each list in nodeLists; slots at or past a count hold spare arrays that
     * allocNode reuses.
     */
    private int[] nodeCounts = new int[4];
    private short[][][] nodeLists;
    private int targetX;
    private int targetY;
    /**
     * popNode copies the removed node into this buffer, so its contents are overwritten by the
     * next pop.
     */
    private short[] scratch = null;
    private Unit[] listeners = new Unit[20];
    /**
     * Pending requests form a FIFO queue parallel to listeners; each entry is {startX, startY,
     * targetX, targetY}.
     */
    private int[][] requests = new int[20][];
    private int requestCount = 0;
    private int[] currentRequest = null;
    private Unit currentListener = null;
    /**
     * The found path, target first, walking back toward the start.
     */
    private short[][] pathResult = null;
    private int pathLength = 0;
    /**
     * Set by removeListener for the running request; it makes the next search call end with state
     * 3 and update drop the request.
     */
    private boolean cancelled;

    /**
     * Initial capacities are 40 open, 100 closed and 8 neighbour nodes; each list grows when full.
     */
    public PathFinder() {
        this.nodeLists = new short[4][][];
        this.nodeLists[0] = new short[40][6];
        this.nodeLists[1] = new short[100][6];
        this.nodeLists[2] = new short[8][6];
        this.scratch = new short[6];
        this.nodeCounts[0] = 0;
        this.nodeCounts[1] = 0;
        this.nodeCounts[2] = 0;
    }

    private void resetCounts() {
        this.nodeCounts[0] = 0;
        this.nodeCounts[1] = 0;
        this.nodeCounts[2] = 0;
    }

    /**
     * Seeds a node with parent (-1, -1) and cost 0; its sort key 0 places it at the end of the
     * sorted open list, so it is popped first.
     */
    private void addNode(byte type, boolean sorted, int x, int y) {
        int sortKey = 0;
        // List 0 = OPEN?
        // List 1 = CLOSED?
        // List 2 = NEIGHBORS?
        short[] node;
        (node = this.allocNode(type, sorted, sortKey))[0] = (short)x;
        node[1] = (short)y;
        node[2] = -1;
        node[3] = -1;
        node[4] = 0;
        node[5] = 0;
    }

    /**
     * The sort key equals the cost, so the open list is ordered by path cost alone; each step adds
     * 10, so three steps from the start give key 30.
     */
    private void addNodeWithCost(byte type, boolean sorted, int x, int y, int parentX, int parentY, int cost) {
        int sortKey = cost;
        short[] node;
        (node = this.allocNode(type, sorted, sortKey))[0] = (short)x;
        node[1] = (short)y;
        node[2] = (short)parentX;
        node[3] = (short)parentY;
        node[4] = (short)cost;
        node[5] = (short)sortKey;
    }

    /**
     * Copies all six fields, so the source may be scratch or a node in another list; the source's
     * sortKey decides where it is inserted.
     */
    private void copyNode(byte type, boolean sorted, short[] source) {
        int sortKey = source[5];
        short[] node;
        (node = this.allocNode(type, sorted, sortKey))[0] = source[0];
        node[1] = source[1];
        node[2] = source[2];
        node[3] = source[3];
        node[4] = source[4];
        node[5] = source[5];
    }

    /**
     * Returns the slot for a new node, reusing the spare array at index count. A full list grows
     * by half, for example 40 to 60, with fresh arrays in the new slots. Sorted inserts keep keys
     * in descending order: the new node goes before the first entry with a smaller key, so the
     * smallest key sits last and a new node lands after existing equal keys.
     */
    private short[] allocNode(byte type, boolean sorted, int sortKey) {
        int idx;
        if (this.nodeCounts[type] == this.nodeLists[type].length) {
            // List is full, resize it
            short[][] grown = new short[this.nodeLists[type].length + this.nodeLists[type].length / 2][6];

            for (idx = 0; idx < this.nodeLists[type].length; idx++) {
                grown[idx] = this.nodeLists[type][idx];
            }

            this.nodeLists[type] = null;
            this.nodeLists[type] = grown;
        }

        if (sorted) {
            // Lists are sorted
            // Find an element which has lower score than the "sortKey"
            // and add the new node
            for (idx = 0; idx < this.nodeCounts[type]; idx++) {
                if (this.nodeLists[type][idx][5] < sortKey) {
                    short[] freeNode;
                    int shift;
                    for (freeNode = this.nodeLists[type][this.nodeCounts[type]],
                                 shift = this.nodeCounts[type]; shift > idx; --shift) {
                        this.nodeLists[type][shift] = this.nodeLists[type][shift - 1];
                    }

                    // The spare array from past the end moves into the gap, so inserting allocates
                    // nothing.
                    this.nodeLists[type][idx] = freeNode;
                    ++this.nodeCounts[type];
                    return this.nodeLists[type][idx];
                }
            }
        }

        // Reached for unsorted lists, or when no smaller key exists; in a sorted list that means
        // the new key is the smallest so far.
        return this.nodeLists[type][this.nodeCounts[type]++];
    }

    /**
     * Removes the last node, which in the sorted open list has the smallest key. It returns a copy
     * in scratch because the original array stays in the list as a spare for allocNode. An empty
     * list gives null.
     */
    private short[] popNode(byte type) {
        if (this.nodeCounts[type] == 0) {
            return null;
        } else {
            short[] node = this.nodeLists[type][--this.nodeCounts[type]];

            for (int idx = 0; idx < node.length; ++idx) {
                this.scratch[idx] = node[idx];
            }

            return this.scratch;
        }
    }

    /**
     * Matches by array identity, not coordinates. The removed array is parked at the new end so it
     * stays available as a spare slot.
     */
    private void removeNode(byte type, short[] node) {
        for (int idx = 0; idx < this.nodeCounts[type]; idx++) {
            if (this.nodeLists[type][idx] == node) {
                short[] removed = this.nodeLists[type][idx];

                int shift;
                for (shift = idx; shift < this.nodeCounts[type] - 1; ++shift) {
                    this.nodeLists[type][shift] = this.nodeLists[type][shift + 1];
                }

                --this.nodeCounts[type];
                this.nodeLists[type][this.nodeCounts[type]] = removed;
                return;
            }
        }
    }

    /**
     * Clears all three lists, seeds the open list with the start node and sets state 1; the
     * expansion work happens in later search calls.
     */
    public final void startSearch(int startX, int startY, int targetX, int targetY) {
        System.gc();
        this.targetX = targetX;
        this.targetY = targetY;
        this.nodeCounts[0] = 0;
        this.nodeCounts[1] = 0;
        this.nodeCounts[2] = 0;

        this.addNode((byte) 0, true, startX, startY);
        this.state = 1;
        this.cancelled = false;
    }

    /**
     * Does one expansion step and returns the state: -1 when idle, 2 once a path is found, 3 when
     * the open list is empty or the request was cancelled, and 1 otherwise.
     */
    public final int search() {
        short[] p;
        if (this.state == 0) {
            return -1;
        } else if (this.state == 2) {
            return this.state;
        } else if (this.nodeCounts[0] != 0 && !this.cancelled) {
            this.nodeCounts[2] = 0;
            p = this.popNode((byte) 0);
            // On reaching the target, the path is built by following parent coordinates through
            // the closed list.
            if (p[0] == this.targetX && p[1] == this.targetY) {
                this.pathResult = new short[20][2];
                this.pathLength = 0;
                int idx;
                short[][] grown;
                while (p != null) {
                    if (this.pathLength == this.pathResult.length) {
                        grown = new short[this.pathLength + this.pathLength / 2][2];

                        for (idx = 0; idx < this.pathResult.length; ++idx) {
                            grown[idx] = this.pathResult[idx];
                        }

                        this.pathResult = null;
                        this.pathResult = grown;
                    }

                    this.pathResult[this.pathLength][0] = p[0];
                    this.pathResult[this.pathLength][1] = p[1];
                    ++this.pathLength;
                    // Looks the parent up by its coordinates; the walk ends when findNode returns
                    // null, as for the start node's parent (-1, -1) unless a closed node sits
                    // there.
                    p = this.findNode(1, p[2], p[3]);
                }

                // The last entry, the start tile, is dropped. For example, start (0,0) via (1,0)
                // to target (2,0) collects (2,0),(1,0),(0,0) and keeps (2,0),(1,0). A start equal
                // to the target yields an empty array.
                grown = new short[this.pathLength - 1][2];

                for (idx = 0; idx < this.pathLength - 1; ++idx) {
                    grown[idx] = this.pathResult[idx];
                }

                this.pathResult = null;
                this.pathResult = grown;
                --this.pathLength;
                this.state = 2;
                return this.state;
            } else {
                this.expandNeighbors(p);
                int idx;
                short[] candidate;
                short[] openMatch;
                short[] closedMatch;
                // A neighbour replaces an open or closed node on the same tile only when its key
                // is no larger, and is then inserted into the sorted open list; otherwise it is
                // discarded.
                for (idx = this.nodeCounts[2] - 1; idx >= 0; --idx) {
                    candidate = this.nodeLists[2][idx];
                    openMatch = this.findNode(0, candidate[0], candidate[1]);
                    if (openMatch == null || candidate[5] <= openMatch[5]) {
                        closedMatch = this.findNode(1, candidate[0], candidate[1]);
                        if (closedMatch == null || candidate[5] <= closedMatch[5]) {
                            if (openMatch != null) {
                                this.removeNode((byte) 0, openMatch);
                            }

                            if (closedMatch != null) {
                                this.removeNode((byte) 1, closedMatch);
                            }

                            this.copyNode((byte) 0, true, candidate);
                        }
                    }
                }

                // The expanded node joins the closed list only after the candidate checks. scratch
                // still holds it here because no pop happened in between.
                this.copyNode((byte) 1, false, p);
                return this.state;
            }
        } else {
            if (this.cancelled) {
                System.out.println("canceling request");
            }

            this.state = 3;
            return this.state;
        }
    }

    /**
     * Keeps a step only when at least one offset is zero, the destination is the target or an
     * empty tile on UfoGameCanvas.map, and the step does not lead back to the node's own parent.
     * The new node costs the parent's cost plus 10.
     */
    private void tryNeighbor(short[] node, int dx, int dy) {
        if ((dx == 0 || dy == 0) && (node[0] + dx == this.targetX && node[1] + dy == this.targetY
                || UfoGameCanvas.map.isEmptyTile(node[0] + dx, node[1] + dy)) && (node[2] != node[0] + dx
                || node[3] != node[1] + dy)) {
            this.addNodeWithCost((byte) 2, false, node[0] + dx, node[1] + dy, node[0], node[1], node[4] + 10);
        }

    }

    private void expandNeighbors(short[] node) {
        int dx = 0;
        int dy = 0;

        this.tryNeighbor(node, dx + 1, dy);
        this.tryNeighbor(node, dx - 1, dy);
        this.tryNeighbor(node, dx, dy + 1);
        this.tryNeighbor(node, dx, dy - 1);
        this.tryNeighbor(node, dx - 1, dy - 1);
        this.tryNeighbor(node, dx + 1, dy - 1);
        this.tryNeighbor(node, dx - 1, dy + 1);
        this.tryNeighbor(node, dx + 1, dy + 1);
    }

    /**
     * Returns true while a request is being handled. With no current request it dequeues the
     * oldest one and shifts the rest forward. A new search is only started in this call.
     */
    public final boolean update() {
        if (this.currentRequest == null) {
            if (this.requestCount == 0) {
                return false;
            }

            this.currentRequest = this.requests[0];
            this.currentListener = this.listeners[0];

            for (int idx = 0; idx < this.requestCount - 1; ++idx) {
                this.requests[idx] = this.requests[idx + 1];
                this.listeners[idx] = this.listeners[idx + 1];
            }

            --this.requestCount;
            this.requests[this.requestCount] = null;
            this.listeners[this.requestCount] = null;
            this.cancelled = false;
        }

        long startTime = System.currentTimeMillis();
        if (this.currentRequest != null) {
            if (this.state != 1) {
                this.startSearch(this.currentRequest[0], this.currentRequest[1], this.currentRequest[2],
                        this.currentRequest[3]);
            } else {
                while (System.currentTimeMillis() - startTime < 35L && this.state == 1) {
                    this.search();
                }
            }

            // A cancelled request is dropped without calling setPath; a found path goes to the
            // listener and the lists are cleared.
            if (this.cancelled) {
                this.currentRequest = null;
            } else if (this.state == 2) {
                this.currentListener.setPath(this.pathResult);
                this.currentRequest = null;
                this.resetCounts();
            } else if (this.state != 1) {
                System.out.println("pathfind faild, reason: " + this.state);
                if (this.state != 4) {
                    if (this.currentRequest != null) {
                        this.currentListener.setPath(null);
                        this.currentRequest = null;
                        this.resetCounts();
                    }
                } else {
                    this.resetCounts();
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear scan from the end. It returns the live list array, not a copy, so callers can pass it
     * to removeNode.
     */
    private short[] findNode(int type, int x, int y) {
        for (int i = this.nodeCounts[type] - 1; i >= 0; --i) {
            if (this.nodeLists[type][i][0] == x && this.nodeLists[type][i][1] == y) {
                return this.nodeLists[type][i];
            }
        }

        return null;
    }

    /**
     * When a request is in progress and the newest queued entry belongs to the same unit, all of
     * that unit's queued entries are removed first, and a running search for it is flagged
     * cancelled, so the new request replaces them.
     */
    public final void requestPath(Unit listener, int startX, int startY, int targetX, int targetY) {
        if (this.currentRequest != null && this.requestCount > 0
                && this.listeners[this.requestCount - 1] == listener) {
            this.removeListener(listener);
        }

        // A full queue grows by half, for example 20 to 30 slots.
        if (this.requestCount == this.requests.length) {
            Unit[] grownListeners = new Unit[this.listeners.length + this.listeners.length / 2];
            int[][] grownRequests = new int[this.requests.length + this.requests.length / 2][];

            for (int idx = 0; idx < this.requests.length; ++idx) {
                grownListeners[idx] = this.listeners[idx];
                grownRequests[idx] = this.requests[idx];
            }

            this.listeners = null;
            this.requests = null;
            this.listeners = grownListeners;
            this.requests = grownRequests;
        }

        this.listeners[this.requestCount] = listener;
        this.requests[this.requestCount] = new int[4];
        this.requests[this.requestCount][0] = startX;
        this.requests[this.requestCount][1] = startY;
        this.requests[this.requestCount][2] = targetX;
        this.requests[this.requestCount][3] = targetY;
        ++this.requestCount;
    }

    /**
     * Walks backward, so shifting entries down never skips one, and every queued entry of the
     * listener is removed. A running search owned by the listener is only flagged; search and
     * update end it on their next calls.
     */
    public final void removeListener(Object listener) {
        for (int idx = this.requestCount - 1; idx >= 0; idx--) {
            if (this.listeners[idx] == listener) {
                for (int shift = idx; shift < this.requestCount - 1; ++shift) {
                    this.listeners[shift] = this.listeners[shift + 1];
                    this.requests[shift] = this.requests[shift + 1];
                }
                --this.requestCount;
                this.listeners[this.requestCount] = null;
                this.requests[this.requestCount] = null;
            }
        }

        if (this.currentRequest != null && this.currentListener == listener) {
            this.cancelled = true;
        }

    }

    /**
     * Returns to idle and forgets the queue and the current request without notifying any
     * listener.
     */
    public final void reset() {
        this.state = 0;
        this.resetCounts();
        this.requestCount = 0;
        this.currentRequest = null;
        this.currentListener = null;
    }
}
