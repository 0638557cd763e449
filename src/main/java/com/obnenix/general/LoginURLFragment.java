package com.obnenix.general;

/** The My team login page: it has no share link. */
public class LoginURLFragment extends URLFragment {
    @Override
    public boolean isSharable() {
        return false;
    }
}
