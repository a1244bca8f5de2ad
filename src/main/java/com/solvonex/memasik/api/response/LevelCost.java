/*
 * Public int fields for the current and next level, the level-up cost and the post limits.
 */
package com.solvonex.memasik.api.response;

public class LevelCost {
    public int current_level;
    public int level_up_cost;
    public int current_posts_limit;
    public int next_level_post_limit;
    public int next_level;
    public int level_new_posts_limit;
}
