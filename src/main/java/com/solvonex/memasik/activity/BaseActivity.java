package com.solvonex.memasik.activity;

/**
 * The screens' base class. Every helper lives in BaseMediaActivity, which it extends: fragments
 * reach their host as a BaseMediaActivity, and so every screen is one.
 */
public class BaseActivity extends BaseMediaActivity {
}
