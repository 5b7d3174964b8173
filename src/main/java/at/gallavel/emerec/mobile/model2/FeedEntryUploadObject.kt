/*
 * Pairs a feed message with its operation id and keeps the RxJava subscriptions for its upload.
 */
package at.gallavel.emerec.mobile.model2

import java.io.Serializable
import rx.Subscription

data class FeedEntryUploadObject(
        val feedEntry: FeedMessage,
        val operationId: Long,
        @Transient var subscription: Subscription? = null,
        @Transient var attachmentSubscription: Subscription? = null
) : Serializable
