package com.talnoro.base;

import com.talnoro.pts.model.User;

/** An action that is handed the logged-in user. */
public interface UserAware {
	void setUser(User user);
}
