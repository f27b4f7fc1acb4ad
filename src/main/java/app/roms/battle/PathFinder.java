/*
 * Finds a route of at most 15 steps on a GameMap for eight-direction movement. It writes step
 * directions into paths[0].cells and the step count into mapX. It first tries a straight line to
 * the goal, then falls back to a cost-ordered search over a window reaching up to 15 tiles from
 * the start. Straight moves cost 10 and diagonals 14, and the route is rebuilt by following parent
 * links back from the goal. All search state lives in static arrays, so calls must not overlap.
 */
package app.roms.battle;

public final class PathFinder {
   /**
    * Window index of the cheapest open node, or negative when the open list is empty.
    */
   private static int openHead;
   /**
    * Maps (dy+1, dx+1) to the direction number used by dirDx and dirDy; for example dx 1, dy 1
    * gives dirIndex[2][2] = 7, and dirDx[7] = 1, dirDy[7] = 1.
    */
   private static final int[][] dirIndex = new int[][]{{3, 4, 5}, {2, -1, 6}, {1, 0, 7}};
   public static final int[] dirDx = new int[]{0, -1, -1, -1, 0, 1, 1, 1};
   public static final int[] dirDy = new int[]{1, 1, 0, -1, -1, -1, 0, 1};
   // Search state for a 31x31 window of tiles
   private static int[] costs = new int[961];
   private static int[] parents = new int[961];
   private static int[] stepCounts = new int[961];
   private static boolean[] closed = new boolean[961];
   // Open list: doubly linked list kept sorted by cost
   private static int[] prevOpen = new int[961];
   private static int[] nextOpen = new int[961];

   private static int toIndex(int x, int y, int originX, int originY) {
      // Row-major window index with 31 columns, so (originX+2, originY+1) gives 33.
      return x - originX + (y - originY) * 31;
   }

   private static int sign(int value) {
      return value == 0 ? 0 : (value < 0 ? -1 : 1);
   }

   private static int abs(int value) {
      return value < 0 ? -value : value;
   }

   /**
    * Marks the node as done and unlinks it from the open list, moving the head forward when it was
    * first.
    */
   private static void closeNode(int node) {
      closed[node] = true;
      if (prevOpen[node] >= 0) {
         nextOpen[prevOpen[node]] = nextOpen[node];
      } else {
         openHead = nextOpen[node];
      }

      if (nextOpen[node] >= 0) {
         prevOpen[nextOpen[node]] = prevOpen[node];
      }
   }

   // Sets the node's cost and moves it in front of the first node with an equal or higher cost
   private static void insertOpen(int node, int cost) {
      // Every window node is linked into the list during setup, and callers only ever lower a
      // cost. The scan therefore finds a place no later than the node itself; in that case the
      // node stays where it is.
      costs[node] = cost;
      if (openHead >= 0) {
         for (int other = openHead; other >= 0; other = nextOpen[other]) {
            if (costs[node] <= costs[other]) {
               if (node != other) {
                  if (prevOpen[node] >= 0) {
                     nextOpen[prevOpen[node]] = nextOpen[node];
                  } else {
                     openHead = nextOpen[node];
                  }

                  if (nextOpen[node] >= 0) {
                     prevOpen[nextOpen[node]] = prevOpen[node];
                  }

                  // Links the node in just before other, or makes it the new head.
                  if (prevOpen[other] >= 0) {
                     nextOpen[prevOpen[other]] = node;
                  } else {
                     openHead = node;
                  }

                  prevOpen[node] = prevOpen[other];
                  nextOpen[node] = other;
                  prevOpen[other] = node;
               }

               return;
            }
         }
      }
   }

   /**
    * For example, (0,0) to (3,5) gives 5, which is also the number of eight-direction steps across
    * open ground.
    */
   public static int chebyshevDistance(int x1, int y1, int x2, int y2) {
      int dx = abs(x1 - x2);
      int dy = abs(y1 - y2);
      return dx <= dy ? dy : dx;
   }

   /**
    * On success, returns true with the step count in mapX and mapY set to 0. It returns false for
    * a start or goal off the map, a blocked goal, a goal outside the window, no route, or a route
    * longer than 15. When paths[0] is null the route goes to a scratch object and only the boolean
    * reaches the caller.
    */
   public static boolean findPath(GameMap map, SpriteData[] paths, int startX, int startY, int goalX, int goalY) {
      SpriteData path = paths[0];
      SpriteData fallback = new SpriteData();
      if (path == null) {
         path = fallback;
      }

      boolean result;
      if (startX >= 0 && startX < map.width && startY >= 0 && startY < map.height) {
         if (goalX >= 0 && goalX < map.width && goalY >= 0 && goalY < map.height) {
            if (map.isBlocked(goalX, goalY, 6)) {
               result = false;
            } else if (startX == goalX && startY == goalY) {
               // Start equal to goal counts as a route of zero steps.
               path.mapX = 0;
               path.mapY = 0;
               result = true;
            } else {
               // First try walking straight towards the goal
               int stepX = sign(goalX - startX);
               int stepY = sign(goalY - startY);
               int y = startY;
               int x = startX;

               int steps;
               // Each axis moves by its sign until it lines up with the goal, so (0,0) to (3,1)
               // takes direction 7 to (1,1), then direction 6 twice. The walk stops at the first
               // blocked tile, whose step is already written, or when cells is full.
               for (steps = 0; steps < path.cells.length && (stepX != 0 || stepY != 0); steps++) {
                  path.cells[steps] = dirIndex[stepY + 1][stepX + 1];
                  x += stepX;
                  y += stepY;
                  if (x == goalX) {
                     stepX = 0;
                  }

                  if (y == goalY) {
                     stepY = 0;
                  }

                  if (map.isBlocked(x, y, 6)) {
                     break;
                  }
               }

               // Succeeds only if the line reached the goal; otherwise the cells written here are
               // overwritten by the search below.
               if (x == goalX && y == goalY) {
                  path.mapX = steps;
                  path.mapY = 0;
                  result = true;
               } else {
                  // The window is clamped to the map edges; a goal outside it fails at once.
                  int minX = startX - 15;
                  if (minX < 0) {
                     minX = 0;
                  }

                  int maxX = startX + 15;
                  if (map.width <= maxX) {
                     maxX = map.width - 1;
                  }

                  int minY = startY - 15;
                  if (minY < 0) {
                     minY = 0;
                  }

                  int maxY = startY + 15;
                  if (map.height <= maxY) {
                     maxY = map.height - 1;
                  }

                  if (goalX >= minX && maxX >= goalX && goalY >= minY && maxY >= goalY) {
                     // Links every window node into the open list in row-major order with cost
                     // 32767, which marks it as not yet reached; the start is then moved to the
                     // head with cost 0.
                     openHead = toIndex(minX, minY, minX, minY);
                     int prev = -1;

                     for (int row = minY; row <= maxY; row++) {
                        for (int col = minX; col <= maxX; col++) {
                           int node = toIndex(col, row, minX, minY);
                           parents[node] = -1;
                           stepCounts[node] = 32767;
                           closed[node] = false;
                           costs[node] = 32767;
                           prevOpen[node] = prev;
                           int nextCol = col + 1;
                           int nextRow;
                           if (maxX < nextCol) {
                              nextCol = minX;
                              nextRow = row + 1;
                              if (maxY < nextRow) {
                                 nextOpen[node] = -1;
                                 // The last window node ends the list.
                                 break;
                              }
                           } else {
                              nextRow = row;
                           }

                           nextOpen[node] = toIndex(nextCol, nextRow, minX, minY);
                           prev = node;
                        }
                     }

                     int start = toIndex(startX, startY, minX, minY);
                     insertOpen(start, 0);
                     parents[start] = -1;
                     stepCounts[start] = 0;
                     int goal = toIndex(goalX, goalY, minX, minY);

                     // Runs at most 962 rounds, enough to close every node of a full 31x31 window.
                     for (int iteration = 0; 961 >= iteration; iteration++) {
                        // An empty list, or a head still at 32767, means nothing left is
                        // reachable.
                        if (openHead < 0 || 32767 <= costs[openHead]) {
                           result = false;
                           return result;
                        }

                        // Expansion goes on while the goal is dearer than the head; once the goal
                        // costs no more than the cheapest open node, its cost is final.
                        if (costs[goal] > costs[openHead]) {
                           // Nodes 15 or fewer steps from the start are expanded, so neighbours
                           // can reach 16 steps and are rejected later; nodes beyond that are
                           // closed without expanding.
                           if (15 >= stepCounts[openHead]) {
                              int current = openHead;
                              int currentX = current % 31 + minX;
                              int currentY = current / 31 + minY;

                              for (int dir = 0; dir < 8; dir++) {
                                 int nx = currentX + dirDx[dir];
                                 int ny = currentY + dirDy[dir];
                                 if (nx >= minX && maxX >= nx && ny >= minY && maxY >= ny) {
                                    int neighbour = toIndex(nx, ny, minX, minY);
                                    if (!closed[neighbour] && !map.isBlocked(nx, ny, 6)) {
                                       // even directions are straight, odd ones diagonal
                                       int newCost;
                                       if (dir % 2 == 0) {
                                          newCost = costs[current] + 10;
                                       } else {
                                          newCost = costs[current] + 14;
                                       }

                                       // Only a strictly cheaper route replaces the old one; a
                                       // node reached straight for 10 keeps that cost against a
                                       // diagonal-then-straight route costing 24.
                                       if (costs[neighbour] > newCost) {
                                          insertOpen(neighbour, newCost);
                                          parents[neighbour] = current;
                                          stepCounts[neighbour] = stepCounts[current] + 1;
                                       }
                                    }
                                 }
                              }

                              closeNode(current);
                              continue;
                           }

                           closeNode(openHead);
                           continue;
                        }

                        // Needs at least 15 entries in cells, since steps can be 15 and the
                        // backtrack writes from index steps-1 down to 0.
                        steps = stepCounts[goal];
                        if (15 < steps) {
                           result = false;
                           return result;
                        }

                        path.mapY = 0;
                        path.mapX = steps;

                        // Walk back from the goal, storing the direction of each step
                        for (int step = steps - 1; step >= 0; step--) {
                           // goal is reused as the walking node, moving one parent back each
                           // round.
                           int parent = parents[goal];
                           int nodeX = goal % 31 + minX;
                           int nodeY = goal / 31 + minY;
                           int parentX = parent % 31 + minX;
                           int parentY = parent / 31 + minY;
                           int dirX = sign(nodeX - parentX);
                           int dirY = sign(nodeY - parentY);
                           path.cells[step] = -1;

                           for (int dir = 0; dir < 8; dir++) {
                              if (dirDx[dir] == dirX && dirDy[dir] == dirY) {
                                 path.cells[step] = dir;
                                 break;
                              }
                           }

                           // A parent that is not one of the eight neighbours leaves -1 and makes
                           // the search fail.
                           if (path.cells[step] < 0) {
                              result = false;
                              return result;
                           }

                           goal = parent;
                        }

                        result = true;
                        return result;
                     }

                     result = false;
                  } else {
                     result = false;
                  }
               }
            }
         } else {
            result = false;
         }
      } else {
         result = false;
      }

      return result;
   }
}
