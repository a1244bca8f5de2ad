/*
 * Turns the network response models for posts, comments, giveaways, subscriptions, tags and gifts
 * into the models the app shows. Each parser is built with the viewer's user id, which
 * isLikedByOwn and isDislikedByOwn compare against to flag the viewer's own votes on posts and
 * comments. Authors, commenters, followers and gift givers are found by matching ids in the
 * response's embedded user list, then turned into AccountResponse objects by toAccount.
 * groupGiftsByAccount sets each gift's account and GiftN, which mergeGifts later compares and
 * toGiftsMapN copies. The sort in GiftGrouper.toAccountGifts then ranks the grouped gifts by
 * score.
 */
package mapper;

import com.solvonex.memasik.api.response.AccountGifts;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.AccountSubscription;
import com.solvonex.memasik.api.response.Comment;
import com.solvonex.memasik.api.response.CommentN;
import com.solvonex.memasik.api.response.Dislike;
import com.solvonex.memasik.api.response.Embedded;
import com.solvonex.memasik.api.response.EmbeddedPostsResponse;
import com.solvonex.memasik.api.response.EmbeddedSubs;
import com.solvonex.memasik.api.response.Follower;
import com.solvonex.memasik.api.response.Gift;
import com.solvonex.memasik.api.response.GiftData;
import com.solvonex.memasik.api.response.GiftN;
import com.solvonex.memasik.api.response.GiftsMap;
import com.solvonex.memasik.api.response.GiftsMapN;
import com.solvonex.memasik.api.response.Like;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.PostN;
import com.solvonex.memasik.api.response.PostTag;
import com.solvonex.memasik.api.response.PostsResponse;
import com.solvonex.memasik.api.response.PostsResponseN;
import com.solvonex.memasik.api.response.SubsResponse;
import com.solvonex.memasik.api.response.SubscriptionN;
import com.solvonex.memasik.api.response.TagN;
import com.solvonex.memasik.api.response.TagResponseN;
import com.solvonex.memasik.api.response.UserN;
import com.solvonex.memasik.api.response.Vote;
import com.solvonex.memasik.data.GiveawayData;

import kotlin.collections.Grouping;
import kotlin.collections.GroupingKt;
import kotlin.comparisons.ComparisonsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public final class PostResponseParser {

    /**
     * Shared GiftGrouper; its constructor is private, so this field holds the only instance, and
     * toAccountGifts merges through it.
     */
    public static final GiftGrouper grouper = new GiftGrouper();

    /**
     * Viewer's user id; every like and dislike is matched against it to set the "by own" flags.
     */
    private int ownUserId;

    public PostResponseParser(int ownUserId) {
        this.ownUserId = ownUserId;
    }

    /**
     * postN.getComments() must be non-null here, unlike the giveaway variant, which also accepts
     * null. A commenter missing from the embedded users, such as a null user id, gives a comment
     * with no account.
     */
    public final List<Comment> toComments(PostN postN) {
        List<CommentN> commentsN = postN.getComments();
        List<Comment> commentsList = new ArrayList<>();

        // An empty comment list gives a new empty list, so callers can add to the result.
        if (commentsN.isEmpty())
            return commentsList;

        for (CommentN commentN : commentsN) {
            Comment comment = new Comment(commentN.getText());

            // A comment with a null user id matches no user, so its author and account stay null.
            UserN author = postN.get_embedded().getUsers().stream()
                    .filter(user -> commentN.getUserId() != null && user.getId() == commentN.getUserId())
                    .findFirst().orElse(null);

            comment.setId(commentN.getIdOld());
            comment.setCreatedAt(commentN.getDateCreated());
            comment.setUpdatedAt(commentN.getDateUpdated());
            // Only the first attachment is used; a missing, empty or null-first attachment list
            // leaves the image link null.
            comment.setImageLink(commentN.getAttachments() != null && !commentN.getAttachments().isEmpty() && commentN.getAttachments().get(0) != null ? commentN.getAttachments().get(0).getSrc() : null);
            comment.setType(commentN.getType());
            comment.setPostId(postN.getIdOld());
            // Likes and dislikes are read without null checks here, so both lists must be present
            // on every top-level comment.
            comment.setUpvotesCount(commentN.getLikes().size());
            comment.setDownvotesCount(commentN.getDislikes().size());
            comment.setAccount(author != null ? toAccount(author) : null);
            comment.setIsUpvotedByOwn(isLikedByOwn(commentN.getLikes()));
            comment.setIsDonwvoteByOwn(isDislikedByOwn(commentN.getDislikes()));
            // Top-level comments of type "deleted" are kept, unlike replies, which mapSubComments
            // drops.
            if (commentN.getComments() != null && !(commentN.getComments().size() == 0)) {
                // Replies record the top-level author's id as their parent user id, so the
                // top-level author must be resolved first; with no author it is 0.
                List<Comment> subComments = mapSubComments(commentN.getComments(), commentN.getIdOld(), author != null ? author.getId() : 0, postN.getIdOld(), postN.get_embedded().getUsers());
                comment.setSubComments(subComments);
                comment.setReplies_count(subComments.size());
            }
            commentsList.add(comment);
        }

        return commentsList;
    }

    /**
     * Same mapping as toComments, but for a giveaway: a null or empty comment list returns an
     * empty list, and a null giveaway old id becomes post id 0.
     */
    public final List<Comment> toGiveawayComments(GiveawayData giveaway) {
        List<CommentN> commentsN = giveaway.getComments();
        List<Comment> commentsList = new ArrayList<>();

        if (commentsN == null || commentsN.isEmpty())
            return commentsList;

        for (CommentN commentN : commentsN) {
            Comment comment = new Comment(commentN.getText());

            UserN author = giveaway.get_embedded().getUsers().stream()
                    .filter(user -> commentN.getUserId() != null && user.getId() == commentN.getUserId())
                    .findFirst().orElse(null);

            comment.setId(commentN.getIdOld());
            comment.setCreatedAt(commentN.getDateCreated());
            comment.setUpdatedAt(commentN.getDateUpdated());
            comment.setImageLink(commentN.getAttachments() != null && !commentN.getAttachments().isEmpty() && commentN.getAttachments().get(0) != null ? commentN.getAttachments().get(0).getSrc() : null);
            comment.setType(commentN.getType());
            // Replies below get the same fallback id 0, so a comment and its replies always share
            // one post id.
            comment.setPostId(giveaway.getIdOld() != null ? giveaway.getIdOld() : 0);
            comment.setUpvotesCount(commentN.getLikes().size());
            comment.setDownvotesCount(commentN.getDislikes().size());
            comment.setAccount(author != null ? toAccount(author) : null);
            comment.setIsUpvotedByOwn(isLikedByOwn(commentN.getLikes()));
            comment.setIsDonwvoteByOwn(isDislikedByOwn(commentN.getDislikes()));
            if (commentN.getComments() != null && !(commentN.getComments().size() == 0)) {
                List<Comment> subComments = mapSubComments(commentN.getComments(), commentN.getIdOld(), author != null ? author.getId() : 0, giveaway.getIdOld() != null ? giveaway.getIdOld() : 0, giveaway.get_embedded().getUsers());
                comment.setSubComments(subComments);
                comment.setReplies_count(subComments.size());
            }
            commentsList.add(comment);
        }

        return commentsList;
    }


    /**
     * Returns null when the post has no embedded block; otherwise the author is looked up by the
     * post's user id. If no user has that id, toPost gets a null user.
     */
    public final Post toPostForAuthor(PostN postN) {
        if (postN.get_embedded() != null) {
            UserN author = postN.get_embedded().getUsers().stream()
                    .filter(user -> user.getId() == postN.getUserId()).findFirst().orElse(null);

            return toPost(postN, author);
        } else {
            return null;
        }
    }

    /**
     * Builds a Post from one response post; counts fall back to 0 and the own-vote flags to false
     * when the like or dislike lists are null.
     */
    public final Post toPost(PostN postN, UserN userN) {
        AccountResponse account = toAccount(userN);
        Post post = new Post();
        post.setAccount(account);
        post.setId(postN.getIdOld());
        // The first attachment decides the media: type "video" fills the video link, and any other
        // type, including a null type, fills the image link.
        if (Objects.equals(postN.getAttachments() != null && postN.getAttachments().get(0) != null ? postN.getAttachments().get(0).getType() : null, "video")) {
            assert postN.getAttachments() != null;
            post.setVideoLink(postN.getAttachments().get(0).getSrc());
        } else {
            assert postN.getAttachments() != null;
            post.setImageLink(postN.getAttachments().get(0).getSrc());
        }
        post.setDescription(postN.getText());
        post.setLanguage(postN.getLanguage());
        post.setCreatedAt(postN.getDateCreated());
        // Comment count is the number of top-level comments only; replies are not added.
        post.setCommentsCount(postN.getComments() != null ? postN.getComments().size() : 0);
        post.setUpvotesCount(postN.getLikes() != null ? postN.getLikes().size() : 0);
        post.setDownvotesCount(postN.getDislikes() != null ? postN.getDislikes().size() : 0);
        post.setUpvotedByOwn(isLikedByOwn(postN.getLikes() != null ? postN.getLikes() : Collections.emptyList()));
        post.setDownvotedByOwn(isDislikedByOwn(postN.getDislikes() != null ? postN.getDislikes() : Collections.emptyList()));
        post.setGiftsCount(postN.getGifts() != null ? postN.getGifts().size() : 0);
        post.setGifts(postN.getGifts());
        post.setUsersN(postN.get_embedded() != null ? postN.get_embedded().getUsers() : null);
        // Each like becomes a vote with its user's account, or none when the user is not embedded.
        post.setVotes(postN.getLikes() != null ? postN.getLikes().stream().map(like -> {
            Vote vote = new Vote();
            UserN liker = post.getUsersN() != null ? post.getUsersN().stream().filter(user -> user.getId() == like.getUserId()).findFirst().orElse(null) : null;
            vote.setAccount(liker != null ? toAccount(liker) : null);
            return vote;
        }).collect(Collectors.toList()) : null);
        // Each plain tag string becomes a PostTag with only its phrase set; a null tag list stays
        // null, not empty.
        post.setTags(postN.getTags() != null ? postN.getTags().stream().map(tag -> {
            PostTag postTag = new PostTag();
            postTag.setTagPhrase(tag);
            return postTag;
        }).collect(Collectors.toList()) : null);
        // Only getDonatItemData of the embedded block is passed on, with a null second argument;
        // with no embedded block both are null.
        post.setEmbedded(new Embedded(postN.get_embedded() != null ? postN.get_embedded().getDonatItemData() : null, null));

        return post;
    }

    /**
     * Maps each subscription to a Follower for the subscriber, the user matched by the
     * subscription's user id. An absent embedded block or an empty subscription list gives an
     * empty list.
     */
    public final ArrayList<Follower> toFollowers(SubsResponse subsResponse, Set<Integer> myFollowers) {
        EmbeddedSubs embeddedSubs = subsResponse.get_embedded();
        List<SubscriptionN> subscriptions = embeddedSubs != null ? embeddedSubs.getSubscriptions() : null;
        ArrayList<Follower> followerList = new ArrayList<Follower>();
        if (subscriptions == null || subscriptions.isEmpty())
            return followerList;
        for (SubscriptionN subscription : subscriptions) {
            Follower follower = new Follower();
            // The embedded user list must hold a user with the subscription's user id, since the
            // fields below are read from the match.
            UserN userFollower = subsResponse.get_embedded().getUsers().stream()
                    .filter(user ->
                            user.getId() == subscription.getUserId())
                    .findFirst().orElse(null);
            follower.setId(userFollower.getId());
            follower.setNickname(userFollower.getNickname());
            follower.setProfileImage(userFollower.getAvatar());
            // Marked as subscribed when that user id is in myFollowers, for example the set made
            // by collectSubscriptionIds.
            follower.setSubscribed(myFollowers.contains(userFollower.getId()));
            AccountSubscription accountSubscription = new AccountSubscription();
            accountSubscription.setSubscriberAccountId(subscription.getUserId());
            follower.setAccountSubscription(accountSubscription);
            followerList.add(follower);
        }
        return followerList;
    }

    /**
     * Like toFollowers, but each entry describes the followed account, matched by the
     * subscription's author id and stored as the subscription account id.
     */
    public final ArrayList<Follower> toFollowing(SubsResponse subsResponse, Set<Integer> myFollowing) {
        EmbeddedSubs embeddedSubs = subsResponse.get_embedded();
        List<SubscriptionN> subscriptions = embeddedSubs != null ? embeddedSubs.getSubscriptions() : null;
        ArrayList<Follower> followingList = new ArrayList<Follower>();
        if (subscriptions == null || subscriptions.isEmpty())
            return followingList;
        for (SubscriptionN subscription : subscriptions) {
            Follower follower = new Follower();
            assert subsResponse.get_embedded() != null;
            UserN userFollowing = subsResponse.get_embedded().getUsers().stream().
                    filter(user -> user.getId() == subscription.getAuthorId())
                    .findFirst().orElse(null);
            follower.setId(userFollowing.getId());
            follower.setNickname(userFollowing.getNickname());
            follower.setProfileImage(userFollowing.getAvatar());
            // The follow flag here checks the followed author's id against myFollowing.
            follower.setSubscribed(myFollowing.contains(userFollowing.getId()));
            AccountSubscription accountSubscription = new AccountSubscription();
            accountSubscription.setSubscriptionAccountId(subscription.getAuthorId());
            follower.setAccountSubscription(accountSubscription);
            followingList.add(follower);
        }
        return followingList;
    }

    /**
     * Gives one id per subscription: the author id when present, or else the user id. The set
     * removes duplicates, so three subscriptions to one author give one id.
     */
    public final HashSet<Integer> collectSubscriptionIds(SubsResponse subsResponse) {
        HashSet<Integer> subscriptionIds = new HashSet<>();

        if (subsResponse.get_embedded() == null || subsResponse.get_embedded().getSubscriptions() == null || subsResponse.get_embedded().getSubscriptions().isEmpty())
            return subscriptionIds;

        if (subsResponse.get_embedded() != null && subsResponse.get_embedded().getSubscriptions() != null && !subsResponse.get_embedded().getSubscriptions().isEmpty()) {
            for (SubscriptionN subscription : subsResponse.get_embedded().getSubscriptions()) {
                if (subscription.getAuthorId() != null) {
                    subscriptionIds.add(subscription.getAuthorId()); // Collect the Author ID
                } else {
                    // A subscription with neither id set makes requireNonNull throw a
                    // NullPointerException.
                    subscriptionIds.add(Objects.requireNonNull(subscription.getUserId())); // Collect the User ID
                }
            }
        }

        return subscriptionIds;
    }

    /**
     * Builds a PostsResponse of ordinary posts only; each post's author comes from the page's
     * embedded users.
     */
    public final PostsResponse toPostsResponse(PostsResponseN postsResponseN) {
        PostsResponse postsResponse = new PostsResponse();
        postsResponse.setPosts(new ArrayList<>());

        for (PostN postN : postsResponseN.get_embedded().getPosts()) {
            UserN author = postsResponseN.get_embedded().getUsers().stream()
                    .filter(user -> user.getId() == postN.getUserId()).findFirst().orElse(null);

            // Each post gets the whole page's embedded posts, users and gifts, so toPost can
            // resolve likers and read item data from it.
            postN.set_embedded(new EmbeddedPostsResponse(postsResponseN.get_embedded().getPosts(), postsResponseN.get_embedded().getUsers(), postsResponseN.get_embedded().getGifts()));

            // Posts with conditions or participants, the giveaway shapes, are left out of this
            // response.
            if (postN.getConditions() == null && postN.getParticipants() == null) {
                postsResponse.getPosts().add(toPost(postN, author));
            }

        }

        return postsResponse;
    }

    /**
     * Builds one list mixing Post and GiveawayData, which is why the list is untyped.
     */
    public final List<Post> toPostList(PostsResponseN postsResponseN) {
        // Giveaways and posts share the list, as the feeds show them.
        List posts = new ArrayList<>();
        for (PostN postN : postsResponseN.get_embedded().getPosts()) {
            if (postN instanceof PostN) {
                UserN author = postsResponseN.get_embedded().getUsers().stream()
                        .filter(user -> user.getId() == postN.getUserId()).findFirst().orElse(null);

                // A fresh embedded block holding only the page's users replaces any existing one.
                // It must be set before toGiveawayData, which requires it to be non-null.
                postN.set_embedded(new EmbeddedPostsResponse(null, null, null));
                postN.get_embedded().setUsers(postsResponseN.get_embedded().getUsers());
                // Only a non-null conditions field makes a giveaway here; a post with participants
                // but no conditions becomes an ordinary Post, unlike in toPostsResponse.
                if (postN.getConditions() != null) {
                    GiveawayData giveawayData = toGiveawayData(postN);
                    giveawayData.map();
                    posts.add(giveawayData);
                } else {
                    posts.add(toPost(postN, author));
                }
            }
        }
        return posts;
    }

    /**
     * Copies the post's fields into GiveawayData in constructor order; an absent embedded block
     * throws a NullPointerException.
     */
    public final GiveawayData toGiveawayData(PostN postN) {
        return new GiveawayData(postN.getId(), postN.getIdOld(), postN.getDateCreated(), postN.getDateUpdated(), postN.getUserId(), postN.getKind(), postN.getLanguage(), postN.getViews(), postN.getStatus(), postN.getText(), postN.getAttachments(), postN.getConditions(), postN.getComments(), postN.getParticipants(), postN.getParticipantsCount(), postN.getWinners(), Objects.requireNonNull(postN.get_embedded()), null, false);
    }

    /**
     * Maps the embedded tags to PostTags by text; with no embedded block or no tag list it returns
     * an empty list.
     */
    public final List<PostTag> toPostTags(TagResponseN tagResponseN) {
        List<TagN> tagsN = tagResponseN.get_embedded() != null ? tagResponseN.get_embedded().getTags() : null;
        // The AtomicReference only holds the result so the branch below can replace the empty
        // default.
        AtomicReference<List<PostTag>> postTags = new AtomicReference<>(new ArrayList<>());
        if (tagsN != null) {
            postTags.set(tagsN.stream().map(tagN -> {
                PostTag postTag = new PostTag();
                postTag.setTagPhrase(tagN.getText());
                return postTag;
            }).collect(Collectors.toList()));
        }

        return postTags.get();
    }

    /**
     * Maps one level of replies under a top-level comment; replies nested in a reply are not read.
     */
    public final List<Comment> mapSubComments(List<CommentN> subCommentsN, int parentId, int parentUserId, int postId, List<UserN> usersN) {
        List<Comment> subCommentsList = new ArrayList<>();

        if (subCommentsN.isEmpty())
            return subCommentsList;

        for (CommentN subCommentN : subCommentsN) {
            // Deleted replies are skipped, so callers' reply counts leave them out: 3 replies with
            // 1 deleted give a count of 2.
            if (Objects.equals(subCommentN.getType(), "deleted")) {
                continue;
            }
            Comment subComment = new Comment(subCommentN.getText());

            UserN author = usersN.stream()
                    .filter(user -> subCommentN.getUserId() != null && user.getId() == subCommentN.getUserId())
                    .findFirst().orElse(null);

            subComment.setId(subCommentN.getIdOld());
            subComment.setCreatedAt(subCommentN.getDateCreated());
            subComment.setUpdatedAt(subCommentN.getDateUpdated());
            // Parent id and parent user id come from the caller, so every reply in one call points
            // to the same top-level comment and its author.
            subComment.setParent_id(parentId);
            subComment.setParentUserId(parentUserId);
            // Image link follows the same first-attachment rule as top-level comments.
            subComment.setImageLink(subCommentN.getAttachments() != null && !subCommentN.getAttachments().isEmpty() && subCommentN.getAttachments().get(0) != null ? subCommentN.getAttachments().get(0).getSrc() : null);
            subComment.setPostId(postId);
            assert subCommentN.getLikes() != null;
            subComment.setUpvotesCount(subCommentN.getLikes().size());
            assert subCommentN.getDislikes() != null;
            subComment.setDownvotesCount(subCommentN.getDislikes().size());
            subComment.setType(subCommentN.getType());
            subComment.setAccount(author != null ? toAccount(author) : null);
            assert subCommentN.getLikes() != null;
            subComment.setIsUpvotedByOwn(isLikedByOwn(subCommentN.getLikes()));
            assert subCommentN.getDislikes() != null;
            subComment.setIsDonwvoteByOwn(isDislikedByOwn(subCommentN.getDislikes()));

            subCommentsList.add(subComment);
        }

        return subCommentsList;
    }

    /**
     * Turns each account's gift list into GiftData entries, one per distinct gift id, with that
     * id's count.
     */
    public final GiftsMapN toGiftsMapN(GiftsMap giftsMap) {
        Map<AccountResponse, List<Gift>> map = giftsMap.getGifts();
        HashMap<AccountResponse, List<GiftData>> giftsData = new HashMap<>();
        for (Map.Entry<AccountResponse, List<Gift>> entry : map.entrySet()) {
            // number of gifts per gift id
            Map<String, Integer> countById = GroupingKt.eachCount(new GiftIdIterable(entry.getValue()));
            for (Map.Entry<String, Integer> entryId : countById.entrySet()) {
                // The first gift with a given id supplies the fields; for ids [x, y, x] this gives
                // x with count 2 and y with count 1.
                Gift gift = entry.getValue().stream().filter(candidate -> Objects.equals(entryId.getKey(), candidate.getGiftId())).findFirst().orElse(null);
                GiftData giftData = new GiftData(gift.getUserId(), gift.getDate(), gift.getGiftId(), gift.getGiftN(), gift.getAccount(), entryId.getValue());

                // The account's list is copied, extended and put back, so no list stored in the
                // map is changed in place.
                if (giftsData.get(entry.getKey()) != null) {
                    List<GiftData> giftsList = giftsData.get(entry.getKey()) != null ? new ArrayList<>(giftsData.get(entry.getKey())) : null;
                    if (giftsList != null)
                        giftsList.add(giftData);
                    giftsData.put(entry.getKey(), giftsList);
                } else {
                    giftsData.put(entry.getKey(), new ArrayList<>(Collections.singletonList(giftData)));
                }
            }
        }

        return new GiftsMapN(giftsData);
    }

    /**
     * True when any like has the viewer's id; an empty list gives false.
     */
    public final boolean isLikedByOwn(List<Like> likes) {
        return likes.stream().anyMatch(like -> like.getUserId() == this.ownUserId);
    }

    /**
     * Null dislike user ids are skipped before comparing with the viewer's id.
     */
    public final boolean isDislikedByOwn(List<Dislike> dislikes) {
        return dislikes.stream().anyMatch(dislike -> dislike.getUserId() != null && dislike.getUserId() == this.ownUserId);
    }

    /**
     * Copies only id, rank, VIP flag, avatar and nickname; other user fields are not carried over.
     */
    public final AccountResponse toAccount(UserN userN) {
        AccountResponse accountResponse = new AccountResponse();
        accountResponse.setId(userN.getId());
        accountResponse.setRank(userN.getRank());
        accountResponse.setVip(userN.isVip());
        accountResponse.setProfileImage(userN.getAvatar());
        accountResponse.setNickname(userN.getNickname());
        return accountResponse;
    }

    /**
     * Groups gifts by giver and sets each gift's account and GiftN along the way. A null or empty
     * gift list returns an empty map.
     */
    public final HashMap<AccountResponse, List<Gift>> groupGiftsByAccount(List<UserN> users, List<Gift> gifts, List<GiftN> nashSideGifts) {
        HashMap<AccountResponse, List<Gift>> mapGift = new HashMap<>();
        if (gifts == null || gifts.isEmpty())
            return mapGift;
        for (Gift gift : gifts) {
            UserN giver = users.stream()
                    .filter(user -> user.getId() == gift.getUserId())
                    .findFirst().orElse(null);
            // Each gift's giver must be in the user list, since toAccount reads the matched user.
            AccountResponse accountResponse = toAccount(giver);
            gift.setAccount(accountResponse);
            // If several GiftN entries share the gift's id, the last one in the list is kept.
            if (nashSideGifts != null) {
                for (GiftN giftN : nashSideGifts) {
                    if (Objects.equals(gift.getGiftId(), giftN.getId())) {
                        gift.setGiftN(giftN);
                    }
                }
            }

            // Keys are matched by account id, not by map equality, so the first AccountResponse
            // made for an id stays the key for all that giver's gifts.
            AccountResponse mapAccount = mapGift.keySet().stream().filter(acc -> giver.getId() == acc.getId()).findFirst().orElse(accountResponse);
            // For givers 5, 7, 5 the map ends with two keys, and giver 5's list holds the first
            // and third gifts in order.
            if (mapGift.get(mapAccount) != null) {
                AccountResponse accountResponse1 = mapGift.keySet().stream().filter(acc -> giver.getId() == acc.getId()).findFirst().orElse(null);
                List<Gift> adding = mapGift.get(accountResponse1) != null ? new ArrayList<>(mapGift.get(accountResponse1)) : null;
                if (adding != null)
                    adding.add(gift);
                AccountResponse accountResponse2 = mapGift.keySet().stream().filter(acc -> giver.getId() == acc.getId()).findFirst().orElse(null);
                mapGift.put(accountResponse2, adding);
            } else {
                mapGift.put(accountResponse, new ArrayList<>(Collections.singletonList(gift)));
            }
        }
        return mapGift;
    }

    /**
     * Merges duplicate gifts within an account and ranks accounts by gift score.
     */
    public static final class GiftGrouper {

        private GiftGrouper() {
        }

        /**
         * Each account's gifts are merged through the shared grouper before the accounts are
         * sorted.
         */
        public final List<AccountGifts> toAccountGifts(HashMap<AccountResponse, List<Gift>> map) {
            List<AccountGifts> accountGiftsList = new ArrayList<>();
            for (Map.Entry<AccountResponse, List<Gift>> entry : map.entrySet()) {
                AccountGifts accountGifts = new AccountGifts(entry.getKey(), grouper.mergeGifts(entry.getValue()));
                accountGiftsList.add(accountGifts);
            }
            // Both scores are negated before comparing, which reverses the order compareValues gives
            // for the raw scores.
            Collections.sort(accountGiftsList, new GiftScoreComparator());
            // Each list passed in is copied by mergeGifts, but the counts are set on the same Gift
            // objects the map holds.
            return accountGiftsList;
        }

        /**
         * Merges gifts of the same kind into one entry whose count is the sum. For A(1), B(1),
         * A(2) the result is A(3), B(1), in first-seen order.
         */
        public final List<Gift> mergeGifts(List<Gift> original) {
            List<Gift> gifts = new ArrayList<>(original);
            // A missing count is taken as 1, so every gift counts at least once in the sums.
            for (Gift gift : gifts) {
                if (gift.getCount() == null)
                    gift.setCount(1);
            }
            int index = 0;

            // index is set to i + 1 in the loop body, so each gift left in the list is used once
            // as the merge target.
            for (int i = 0; i < gifts.size(); i = index) {
                index = i + 1;

                for (int j = index; j < gifts.size(); ++j) {
                    // Kinds are compared by GiftN id, so all gifts with no GiftN count as one kind
                    // and merge together.
                    if (Objects.equals(gifts.get(i).getGiftN() != null ? gifts.get(i).getGiftN().getId() : null, gifts.get(j).getGiftN() != null ? gifts.get(j).getGiftN().getId() : null)) {
                        gifts.get(i).setCount(
                                gifts.get(i).getCount() != null ?
                                        gifts.get(i).getCount() +
                                                (gifts.get(j) != null && gifts.get(j).getCount() != null ?
                                                        gifts.get(j).getCount() : 1)
                                        : null
                        );
                        // The decrement keeps j on the element that moves into the removed slot,
                        // so no neighbour is skipped.
                        gifts.remove(j--);
                    }
                }
            }
            return gifts;
        }

        /**
         * Orders accounts from highest to lowest total gift score: scores 10 and 3 become -10 and
         * -3, so the account scoring 10 sorts first.
         */
        private static class GiftScoreComparator implements Comparator<AccountGifts> {

            @Override
            public final int compare(AccountGifts g1, AccountGifts g2) {
                return ComparisonsKt.compareValues(
                        -Gift.Companion.getScore(g1.getGifts()),
                        -Gift.Companion.getScore(g2.getGifts()));
            }
        }
    }

    /**
     * Adapts a gift list to Kotlin's Grouping with the gift id as key, so GroupingKt.eachCount can
     * count gifts per id.
     */
    private static class GiftIdIterable implements Grouping<Gift, String> {
        final Iterable<Gift> values;

        public GiftIdIterable(Iterable<Gift> values) {
            this.values = values;
        }

        @Override
        public String keyOf(Gift element) {
            return element.getGiftId();
        }

        @Override
        public Iterator<Gift> sourceIterator() {
            return this.values.iterator();
        }
    }
}
