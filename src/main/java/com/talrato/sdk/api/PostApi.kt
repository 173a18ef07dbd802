/*
 * Wraps the post endpoints, each built with the shared params, call, ok and items helpers. A
 * params value that is null is left out of the request, and model objects are sent as JSON. Calls
 * that answer a model parse it with Post, Reply, SubReply, User or HashtagInfo. Calls that only
 * confirm go through ok, so anything but a success answer reaches the caller as an error. Many
 * public names are aliases that send exactly the same request as the method they forward to.
 * Listing comes in two styles: Pagination-based calls, whose pagination items() moves on, and
 * cursor-based calls, which return the next cursor beside the list.
 */
package com.talrato.sdk.api

import com.google.android.gms.maps.model.LatLng
import com.talrato.placey.model.HashtagInfo
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.Reply
import com.talrato.placey.model.post.SubReply
import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination

/**
 * Posts: read, publish, delete, replies and sub-replies, user and hashtag look-ups.
 */
object PostApi {

    /**
     * When the answer has no post_id, optString yields an empty string rather than an error.
     */
    @JvmStatic
    fun getId(): ApiCallback<String> = call("post/get_id") { it.optString("post_id") }

    /**
     * When cmpId is null, params leaves campaign_id out entirely.
     */
    @JvmStatic
    fun getPost(postId: String, cmpId: String?): ApiCallback<Post> =
            call("post/get_post", params("post_id" to postId, "campaign_id" to cmpId)) { Post.parse(it) }

    /**
     * Sends the same post/get_post request as getPost.
     */
    @JvmStatic fun fetchPost(postId: String, cmpId: String?) = getPost(postId, cmpId)
    /**
     * Insights come from the same post answer as getPost, not from a separate endpoint.
     */
    @JvmStatic fun getInsights(postId: String, cmpId: String?) = getPost(postId, cmpId)

    /**
     * json() sends the Post as its Gson JSON and collections as JSON arrays; hashtags or usertags
     * that are null are omitted.
     */
    @JvmStatic
    fun publishPost(post: Post, hashTags: Any?, userTags: Any?): ApiCallback<Boolean> =
            ok("post/publish", params("post" to post, "hashtags" to hashTags, "usertags" to userTags))

    /**
     * The position is split so that latitude goes as "y" and longitude as "x": LatLng(25.0, 121.5)
     * gives y=25.0 and x=121.5. A null position omits both, and squad_count is always sent.
     */
    @JvmStatic
    fun upload(post: Post, provider: String?, challengeId: String?, squadCount: Int, position: LatLng?): ApiCallback<Post> =
            call("post/upload", params("post" to post, "provider" to provider, "challenge_id" to challengeId, "squad_count" to squadCount,
                    "y" to position?.latitude, "x" to position?.longitude)) { Post.parse(it) }

    /** by is the deleting user's id, or true for an engineering delete; either way the server checks ownership. */
    @JvmStatic
    fun deletePost(post: Post, by: Any?): ApiCallback<Boolean> = ok("post/delete", params("post_id" to post.id))

    /** (user id, sort, cursor) -> (posts, next cursor); (user id, pagination[, videos]) -> posts. */
    @JvmStatic
    fun getUserPosts(userId: String, sort: String, cursor: String): ApiCallback<Pair<List<Post>, String>> = userPosts("user_id", userId, sort, cursor, "")

    @JvmStatic
    @JvmOverloads
    fun getUserPosts(userId: String, pagination: Pagination<*>, videos: Boolean = false): ApiCallback<List<Post>> =
            call("post/get_user_posts", params("user_id" to userId, "kind" to if (videos) "video" else ""), pagination) { msg ->
                items(msg, "post_list", pagination) { Post.parse(it) }
            }

    /**
     * Forwards to the cursor-based getUserPosts.
     */
    @JvmStatic fun queryUserPosts(userId: String, sort: String, cursor: String) = getUserPosts(userId, sort, cursor)
    /**
     * Forwards to the Pagination-based getUserPosts.
     */
    @JvmStatic @JvmOverloads fun queryUserPosts(userId: String, pagination: Pagination<*>, videos: Boolean = false) = getUserPosts(userId, pagination, videos)

    /**
     * Cursor-based, like the three-argument getUserPosts, but asks for kind "video".
     */
    @JvmStatic
    fun getUserVideos(userId: String, sort: String?, cursor: String?): ApiCallback<Pair<List<Post>, String>> = userPosts("user_id", userId, sort, cursor, "video")

    /**
     * Identifies the user by "uid" instead of "user_id".
     */
    @JvmStatic
    fun getUserVideosByUid(uid: String, sort: String?, cursor: String?): ApiCallback<Pair<List<Post>, String>> = userPosts("uid", uid, sort, cursor, "video")

    /**
     * Shared by the cursor-based calls. A null sort or cursor is omitted, but kind is always sent.
     * The next cursor is the answer's "cursor" as it stands, or an empty string when that key is
     * absent.
     */
    private fun userPosts(key: String, id: String, sort: String?, cursor: String?, kind: String): ApiCallback<Pair<List<Post>, String>> =
            call("post/get_user_posts", params(key to id, "sort" to sort, "cursor" to cursor, "kind" to kind)) { msg ->
                Pair(items(msg, "post_list") { Post.parse(it) }, msg.optString("cursor"))
            }

    /**
     * Both timestamps are always sent; items() advances the pagination from the edge reply.
     */
    @JvmStatic
    fun listReplies(postId: String, commentCreatedAt: Long, replyCreatedAt: Long, pagination: Pagination<*>): ApiCallback<List<Reply>> =
            call("post/list_replies", params("post_id" to postId, "comment_created_at" to commentCreatedAt, "reply_created_at" to replyCreatedAt), pagination) { msg ->
                items(msg, "reply_list", pagination) { Reply.parse(it) }
            }

    /** The replies around one reply, and whether older ones remain. */
    @JvmStatic
    fun listRepliesAround(postId: String, createdAt: Long): ApiCallback<Pair<List<Reply>, Boolean>> =
            call("post/list_replies_around", params("post_id" to postId, "created_at" to createdAt)) { msg ->
                Pair(items(msg, "reply_list") { Reply.parse(it) }, msg.optBoolean("has_more"))
            }

    /**
     * Returns the surrounding list and the has_more flag, not one reply.
     */
    @JvmStatic fun getReply(postId: String, createdAt: Long) = listRepliesAround(postId, createdAt)

    /**
     * From the Reply, only its comment is sent, as "text"; the result is the reply parsed from the
     * server's answer.
     */
    @JvmStatic
    fun addReply(postId: String, cmpId: String?, reply: Reply, hashTags: Any?, userTags: Any?): ApiCallback<Reply> =
            call("post/add_reply", params("post_id" to postId, "campaign_id" to cmpId, "text" to reply.comment, "hashtags" to hashTags, "usertags" to userTags)) { Reply.parse(it) }

    /**
     * The reply is identified by the post id and the reply's createdAt.
     */
    @JvmStatic
    fun removeReply(post: Post, reply: Reply, hashTags: Any?, userTags: Any?): ApiCallback<Boolean> =
            ok("post/remove_reply", params("post_id" to post.id, "created_at" to reply.createdAt))

    /**
     * The same post id and createdAt pair identifies the reply; like=false is sent explicitly.
     */
    @JvmStatic
    fun likeReply(postId: String, createdAt: Long, like: Boolean): ApiCallback<Boolean> =
            ok("post/like_reply", params("post_id" to postId, "created_at" to createdAt, "like" to like))

    /**
     * Sub-replies are keyed by the parent reply's created_at. forward is always sent alongside the
     * sub-reply timestamp the listing starts from.
     */
    @JvmStatic
    fun listSubReplies(postId: String, replyCreatedAt: Long, subReplyCreatedAt: Long, forward: Boolean, pagination: Pagination<*>): ApiCallback<List<SubReply>> =
            call("post/list_sub_replies", params("post_id" to postId, "reply_created_at" to replyCreatedAt, "created_at" to subReplyCreatedAt, "forward" to forward), pagination) { msg ->
                items(msg, "sub_reply_list", pagination) { SubReply.parse(it) }
            }

    /**
     * Only the sub-reply's comment is sent, as "text"; the parent reply is named by
     * replyCreatedAt.
     */
    @JvmStatic
    fun addSubReply(postId: String, cmpId: String?, replyCreatedAt: Long, reply: SubReply, userTags: Any?): ApiCallback<SubReply> =
            call("post/add_sub_reply", params("post_id" to postId, "campaign_id" to cmpId, "reply_created_at" to replyCreatedAt, "text" to reply.comment, "usertags" to userTags)) { SubReply.parse(it) }

    /**
     * A sub-reply is identified by three keys: post id, parent reply time and its own time.
     */
    @JvmStatic
    fun removeSubReply(postId: String, replyCreatedAt: Long, subReplyCreatedAt: Long): ApiCallback<Boolean> =
            ok("post/remove_sub_reply", params("post_id" to postId, "reply_created_at" to replyCreatedAt, "created_at" to subReplyCreatedAt))

    /**
     * Uses the same three keys as removeSubReply, plus the like flag.
     */
    @JvmStatic
    fun likeSubReply(postId: String, replyCreatedAt: Long, subReplyCreatedAt: Long, like: Boolean): ApiCallback<Boolean> =
            ok("post/like_sub_reply", params("post_id" to postId, "reply_created_at" to replyCreatedAt, "created_at" to subReplyCreatedAt, "like" to like))

    /**
     * A null prefix becomes an empty keyword, so keyword is always present in the request.
     */
    @JvmStatic
    fun searchUsers(prefix: String?): ApiCallback<List<User>> =
            call("post/search_users", params("keyword" to (prefix ?: ""))) { msg -> items(msg, "user_list") { User.parse(it) } }

    /**
     * Sends the same request as searchUsers.
     */
    @JvmStatic fun queryRecommendUsers(prefix: String?) = searchUsers(prefix)
    /**
     * Sends the same request as searchUsers.
     */
    @JvmStatic fun fetchRecommendUsers(prefix: String?) = searchUsers(prefix)

    /** Hashtags starting with prefix, those used at the place first. */
    @JvmStatic
    fun searchHashtags(prefix: String?, placeId: String?): ApiCallback<List<HashtagInfo>> =
            call("post/search_hashtags", params("keyword" to (prefix ?: ""), "place_id" to placeId)) { msg -> items(msg, "hashtag_list") { HashtagInfo.parse(it) } }

    /**
     * Sends the same request as searchHashtags.
     */
    @JvmStatic fun fetchHashtags(prefix: String?, placeId: String?) = searchHashtags(prefix, placeId)
    /**
     * Takes the place's id from the GeoInfo; a null place omits place_id.
     */
    @JvmStatic fun queryHashtags(prefix: String?, place: com.talrato.placey.model.poi.GeoInfo?) = searchHashtags(prefix, place?.id)

    /** View logs: a post seen, a preview played, a post whose media failed. */
    @JvmStatic fun reportView(post: Post) = ok("post/record_view", params("post_id" to post.id, "kind" to "view"))
    /**
     * Uses the same endpoint as reportView, with kind "preview".
     */
    @JvmStatic fun recordPreview(post: Post) = ok("post/record_view", params("post_id" to post.id, "kind" to "preview"))
    /**
     * broken=false sends kind "fixed", so the same call both sets and clears the mark.
     */
    @JvmStatic fun markPostBroken(post: Post, broken: Boolean) = ok("post/record_view", params("post_id" to post.id, "kind" to if (broken) "broken" else "fixed"))
}
