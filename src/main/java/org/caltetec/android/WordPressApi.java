package org.caltetec.android;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.garrerel.app.RoboSpiceActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class WordPressApi {

	// RoboSpice usage
	private SpiceManager mManager;
	/**
	 * Holds only the most recently started request; cancel() reaches just that one, and each
	 * listener clears it when it finishes.
	 */
	private SpiceRequest<?> mRequest;

	private XMLRPCClient mClient;
	private String mUsername;
	private String mPassword;

	public WordPressApi(Context context, String uri, String username, String password) {
		// The context must be a RoboSpiceActivity, whose SpiceManager runs every request in this
		// class.
		Assert.assertTrue(context instanceof RoboSpiceActivity);
		mManager = ((RoboSpiceActivity) context).getSpiceManager();
		mClient = new XMLRPCClient(context, uri, username, password);
		mUsername = username;
		mPassword = password;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	/**
	 * Does nothing when no request is tracked; clears the field so a second call is a no-op.
	 */
	public void cancel() {
		if (mRequest != null) {
			mManager.cancel(mRequest);
			mRequest = null;
		}
	}

	/**
	 * Status message for {@link WordPressApi#authenticate}.
	 */
	public interface AuthenticateCallback {
		void success(boolean authenticated);

		void failure(SpiceException e);
	}

	/**
	 * Authenticate asynchronously.
	 * 
	 * @param callback
	 *            Callback to indicate request status.
	 */
	public void authenticate(final AuthenticateCallback callback) {

		SpiceRequest<Object> request = new SpiceRequest<Object>(Object.class) {
			@Override
			public Object loadDataFromNetwork() throws Exception {
				Object blogs = null;
				try {
					String[] parameters = { mUsername, mPassword };
					blogs = mClient.call("wp.getUsersBlogs", parameters);
				} catch (XMLRPCException e) {
					// not an error when the user is not authenticated
					if (!e.getMessage().contains("403"))
						throw e;
				}
				return blogs;
			}
		};

		RequestListener<Object> requestListener = new RequestListener<Object>() {
			@Override
			public void onRequestSuccess(Object result) {
				mRequest = null;
				// A non-null blog list is the only sign of a successful login.
				if (result != null)
					callback.success(true);
				else
					callback.success(false);
			}

			@Override
			public void onRequestFailure(SpiceException e) {
				mRequest = null;
				callback.failure(e);
			}
		};

		// Stored before execute so cancel() can reach the request while it runs.
		mRequest = request;
		mManager.execute(request, requestListener);
	}

	/**
	 * Get profile result for {@link WordPressApi#getProfile}.
	 */
	public interface GetProfileCallback {
		void success(Map<String, Object> profile);

		void failure(SpiceException e);
	}

	/**
	 * 
	 * Get profile asynchronously.
	 * 
	 * @param callback
	 *            Callback to indicate request status.
	 */
	@SuppressWarnings("unchecked")
	public void getProfile(final GetProfileCallback callback) {

		// Map.class is a raw Class, so it is cast through Class<?> to match the generic
		// constructor.
		SpiceRequest<Map<String, Object>> request = new SpiceRequest<Map<String, Object>>((Class<Map<String, Object>>) (Class<?>) Map.class) {
			@Override
			public Map<String, Object> loadDataFromNetwork() throws Exception {
				return (Map<String, Object>) mClient.call("wp.getProfile", parameters());
			}
		};

		RequestListener<Map<String, Object>> requestListener = new RequestListener<Map<String, Object>>() {
			@Override
			public void onRequestSuccess(Map<String, Object> user) {
				mRequest = null;
				callback.success(user);
			}

			@Override
			public void onRequestFailure(SpiceException e) {
				mRequest = null;
				callback.failure(e);
			}
		};

		mRequest = request;
		mManager.execute(request, requestListener);
	}

	/**
	 * Get posts result for {@link WordPressApi#getPosts}.
	 */
	public interface GetPostsCallback {
		void success(Object[] posts);

		void failure(SpiceException e);
	}

	/**
	 * 
	 * Get posts asynchronously.
	 * 
	 * @param count
	 *            Maximum number to return.
	 * @param type
	 *            Post type.
	 * @param offset
	 *            Starting position for items.
	 * @param callback
	 *            Callback to indicate request status.
	 */
	public void getPosts(final int count, final String type, final int offset, final GetPostsCallback callback) {

		SpiceRequest<Object[]> request = new SpiceRequest<Object[]>(Object[].class) {
			@Override
			public Object[] loadDataFromNetwork() throws Exception {
				Map<String, Object> filter = new HashMap<String, Object>();
				// Filter keys are sent only when set; a count or offset of zero or less and a null
				// type leave the server defaults.
				if (count > 0)
					filter.put("number", count);
				if (type != null)
					filter.put("post_type", type);
				if (offset > 0)
					filter.put("offset", offset);
				// Only published posts are requested.
				filter.put("post_status", "publish");
				return (Object[]) mClient.call("wp.getPosts", parametersWithExtra(filter));
			}
		};

		RequestListener<Object[]> requestListener = new RequestListener<Object[]>() {
			@Override
			public void onRequestSuccess(Object[] posts) {
				mRequest = null;
				callback.success(posts);
			}

			@Override
			public void onRequestFailure(SpiceException e) {
				mRequest = null;
				callback.failure(e);
			}
		};

		mRequest = request;
		mManager.execute(request, requestListener);
	}

	/**
	 * Delete post result for {@link WordPressApi#deletePost}.
	 */
	public interface DeletePostCallback {
		void success(boolean deleted);

		void failure(SpiceException e);
	}

	/**
	 * 
	 * Delete a post asynchronously.
	 * 
	 * @param postId
	 *            Post id to delete.
	 * @param callback
	 *            Callback to indicate request status.
	 */
	public void deletePost(final String postId, final DeletePostCallback callback) {

		SpiceRequest<Boolean> request = new SpiceRequest<Boolean>(Boolean.class) {
			@Override
			public Boolean loadDataFromNetwork() throws Exception {
				// The post id is sent as the fourth argument after blog id, username and password.
				return (Boolean) mClient.call("wp.deletePost", parametersWithExtra(postId));
			}
		};

		RequestListener<Boolean> requestListener = new RequestListener<Boolean>() {
			@Override
			public void onRequestSuccess(Boolean deleted) {
				mRequest = null;
				callback.success(deleted);
			}

			@Override
			public void onRequestFailure(SpiceException e) {
				mRequest = null;
				callback.failure(e);
			}
		};

		mRequest = request;
		mManager.execute(request, requestListener);
	}

	/**
	 * Publish post result for {@link WordPressApi#publishPost}.
	 */
	public interface PublishPostCallback {
		void success(String created);

		void failure(SpiceException e);
	}

	/**
	 * 
	 * Publish a post asynchronously.
	 * 
	 * @param content
	 *            Body of content.
	 * @param title
	 *            Title of the post.
	 * @param type
	 *            Post type.
	 * @param customFields
	 *            Data name/value pairs.
	 * @param date
	 *            Creation date.
	 * @param callback Reference to indicate request status.
	 */
	public void publishPost(final String content, final String title, final String type, final List<Map<String, String>> customFields, final Date date, final PublishPostCallback callback) {

		SpiceRequest<String> request = new SpiceRequest<String>(String.class) {
			@Override
			public String loadDataFromNetwork() throws Exception {
				// Null arguments are left out so the server keeps its defaults; a new post is
				// always published.
				Map<String, Object> fields = new HashMap<String, Object>();
				if (content != null)
					fields.put("post_content", content);
				if (title != null)
					fields.put("post_title", title);
				if (type != null)
					fields.put("post_type", type);
				if (customFields != null)
					fields.put("custom_fields", customFields);
				if (date != null)
					fields.put("post_date", date);
				fields.put("post_status", "publish");
				// wp.newPost returns the new post id as a string.
				return (String) mClient.call("wp.newPost", parametersWithExtra(fields));
			}
		};

		RequestListener<String> requestListener = new RequestListener<String>() {
			@Override
			public void onRequestSuccess(String created) {
				mRequest = null;
				callback.success(created);
			}

			@Override
			public void onRequestFailure(SpiceException e) {
				mRequest = null;
				callback.failure(e);
			}
		};

		mRequest = request;
		mManager.execute(request, requestListener);
	}

	/**
	 * Edit post result for {@link WordPressApi#editPost}.
	 */
	public interface EditPostCallback {
		void success(boolean edited);

		void failure(SpiceException e);
	}

	/**
	 * 
	 * Update a post asynchronously.
	 * 
	 * @param postId
	 *            Post id to update.
	 * @param content
	 *            Body of content.
	 * @param title
	 *            Title of the post.
	 * @param customFields
	 *            Data name/value pairs.
	 * @param date Creation date.
	 * @param callback Reference to indicate request status.
	 */
	public void editPost(final int postId, final String content, final String title, final List<Map<String, String>> customFields, final Date date, final EditPostCallback callback) {

		SpiceRequest<Boolean> request = new SpiceRequest<Boolean>(Boolean.class) {
			@Override
			public Boolean loadDataFromNetwork() throws Exception {
				Map<String, Object> fields = new HashMap<String, Object>();
				if (content != null)
					fields.put("post_content", content);
				if (title != null)
					fields.put("post_title", title);
				if (customFields != null)
					fields.put("custom_fields", customFields);
				if (date != null)
					fields.put("post_date", date);

				// wp.editPost takes the post id before the field struct, giving e.g. [1, user,
				// pass, 42, {post_title: ...}].
				List<Object> extra = new ArrayList<Object>();
				extra.add(Integer.valueOf(postId));
				extra.add(fields);

				return (Boolean) mClient.call("wp.editPost", parametersWithExtras(extra));
			}
		};

		RequestListener<Boolean> requestListener = new RequestListener<Boolean>() {
			@Override
			public void onRequestSuccess(Boolean edited) {
				mRequest = null;
				callback.success(edited);
			}

			@Override
			public void onRequestFailure(SpiceException e) {
				mRequest = null;
				callback.failure(e);
			}
		};

		mRequest = request;
		mManager.execute(request, requestListener);
	}

	/**
	 * 
	 * Convenience to create a parameters object array for the XML-RPC call based on username and password.
	 */
	private Object[] parameters() {
		Object[] parameters = new Object[3];
		// First XML-RPC argument is the blog id, fixed at 1 in all three builders.
		parameters[0] = Integer.valueOf(1);
		parameters[1] = mUsername; // blog's username
		parameters[2] = mPassword; // blog's password
		return parameters;
	}

	/**
	 * 
	 * Create an object array for the XML-RPC call based on username and password and an additional parameter.
	 */
	private Object[] parametersWithExtra(Object extra) {
		// A null extra is omitted, leaving just the three common arguments.
		int extraCount = (extra != null) ? 1 : 0;
		List<Object> parameters = new ArrayList<Object>(extraCount + 3);
		parameters.add(Integer.valueOf(1));
		parameters.add(mUsername); // blog's username
		parameters.add(mPassword); // blog's password
		if (extra != null)
			parameters.add(extra);
		return parameters.toArray();
	}

	/**
	 * 
	 * Create an object array for the XML-RPC call based on username and password and a list of additional parameters.
	 */
	private Object[] parametersWithExtras(List<Object> extras) {
		// Extras are appended in list order after the three common arguments; null adds none.
		int extraCount = (extras != null) ? extras.size() : 0;
		List<Object> parameters = new ArrayList<Object>(extraCount + 3);
		parameters.add(Integer.valueOf(1));
		parameters.add(mUsername); // blog's username
		parameters.add(mPassword); // blog's password
		if (extras != null)
			parameters.addAll(extras);
		return parameters.toArray();
	}

}
