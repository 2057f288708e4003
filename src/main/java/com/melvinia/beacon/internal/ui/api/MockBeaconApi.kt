/*
 * Implements BeaconUiApi with fixed answers and no network calls. Most methods first suspend in
 * simulateLatency, then either return a constant or parse one of the companion object's JSON
 * strings with the single shared Moshi instance. No argument (ids, pages, queries, users, form
 * values) is read, so repeated calls return equal data. Nothing sent through sendReply,
 * createConversation or uploadAttachment appears in later reads. getSignedToken and getAttachment
 * skip the delay, and both file-fetching methods end by throwing a RuntimeException instead of
 * returning a body.
 */
package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconAgentsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.internal.ui.model.TokenApi
import com.melvinia.beacon.model.BeaconUser
import com.squareup.moshi.Moshi
import app.ui.state.AttachmentResult
import app.ui.state.FormFieldValues
import kotlinx.coroutines.delay
import okhttp3.ResponseBody

/**
 * Mock API that answers every call with canned JSON after a simulated delay.
 */
internal class MockBeaconApi : BeaconUiApi {
    /**
     * One Moshi instance serves every method; each call asks it for an adapter for the target type
     * and parses a companion JSON string into a fresh object.
     */
    private val moshi = Moshi.Builder().build()

    /**
     * The display, messaging and labels blocks come only from configJson, so every caller gets the
     * same flags (docs and messaging enabled, attachments allowed) whatever Beacon is in use. A
     * null parse result throws NullPointerException at the !! instead of returning null.
     */
    override suspend fun getConfig(): BeaconConfig {
        simulateLatency()
        return moshi.adapter(BeaconConfig::class.java).fromJson(configJson)!!
    }

    /**
     * delay suspends the calling coroutine for 1500 ms without blocking its thread. If the
     * coroutine is cancelled during the wait, delay throws CancellationException and the caller
     * never reaches the parse or the constant return.
     */
    private suspend fun simulateLatency() {
        delay(1500)
    }

    /**
     * The user is never read, so every user gets UPDATED after the delay.
     */
    override suspend fun getCustomerStatus(user: BeaconUser): BeaconCustomerStatus {
        simulateLatency()
        return BeaconCustomerStatus.UPDATED
    }

    /**
     * The double !! makes a null body or a missing items list throw NullPointerException. With
     * agentsJson as written the list has five agents in the order they appear in the string.
     */
    override suspend fun getAgents(): List<BeaconAgent> {
        simulateLatency()
        return moshi.adapter(BeaconAgentsApi::class.java).fromJson(agentsJson)!!.items!!
    }

    /**
     * The two canned fields cover both shapes the form may need. One is an optional singleline
     * field with an empty options list; the other is a required dropdown with two options whose
     * ids are 1 and 5.
     */
    override suspend fun getCustomFields(): List<BeaconCustomField> {
        simulateLatency()
        return moshi.adapter(BeaconCustomFieldApi::class.java).fromJson(customFieldsJson)!!.items!!
    }

    /**
     * Unlike its siblings, this method uses safe calls, so a null body or null items yields an
     * empty list instead of throwing.
     */
    override suspend fun getArticles(): List<ArticleApi> {
        simulateLatency()
        // A new converter is built on each call, and every raw suggestion passes through its map
        // method.
        val mapper = BeaconArticlesSuggestionConverter()
        // The payload holds five entries, three of type article and two of type link, and List.map
        // yields exactly one converted element per entry, so the result has five elements.
        return moshi.adapter(BeaconArticlesSuggestionsApi::class.java)
            .fromJson(articleSuggestionsJson)?.items?.map { mapper.map(it) } ?: emptyList()
    }

    /**
     * query and page are ignored, so every search returns the same two items with paging page 1 of
     * 4. Those paging numbers are consistent: 75 results at 20 per page need ceil(75 / 20) = 4
     * pages.
     */
    override suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi {
        simulateLatency()
        return moshi.adapter(BeaconArticleSearchApi::class.java).fromJson(articleSearchJson)!!
    }

    /**
     * Any id, including one unknown to the app, returns the same article. Its own id field is
     * fixed, so it may not match the id that was asked for. Its text field holds HTML markup, and
     * it carries two related entries.
     */
    override suspend fun getArticleDetails(id: String): BeaconArticleDetails {
        simulateLatency()
        return moshi.adapter(BeaconArticleDetails::class.java).fromJson(articleDetailsJson)!!
    }

    /**
     * After the delay this returns Unit and drops the message and attachment ids, so a following
     * getConversationThreads call does not contain the reply.
     */
    override suspend fun sendReply(conversationId: String, message: String, attachmentIds: List<String>) {
        simulateLatency()
    }

    /**
     * This skips simulateLatency, so it returns at once. The name is ignored and the same
     * token string comes back every time. "N/A" is returned only if the parsed body or its token
     * is null.
     */
    override suspend fun getSignedToken(name: String): String {
        return moshi.adapter(TokenApi::class.java).fromJson(tokenJson)?.token ?: "N/A"
    }

    /**
     * This returns true for any conversation id, including an empty one.
     */
    override suspend fun subscribeToConversation(conversationId: String): Boolean {
        simulateLatency()
        return true
    }

    /**
     * id and page are ignored, and the reply always reports page 3 of 4 with three items. The
     * paging numbers agree with each other: 32 threads at 10 per page gives ceil(32 / 10) = 4
     * pages.
     */
    override suspend fun getConversationThreads(id: String, page: Int): BeaconConversationThreadsApi {
        simulateLatency()
        return moshi.adapter(BeaconConversationThreadsApi::class.java).fromJson(threadsJson)!!
    }

    /**
     * Every id maps to the conversation with id 1234 parsed from conversationJson. That includes
     * the id returned by createConversation.
     */
    override suspend fun getConversation(id: String): BeaconConversation {
        simulateLatency()
        return moshi.adapter(BeaconConversation::class.java).fromJson(conversationJson)!!
    }

    /**
     * page is ignored, so paging through calls this repeatedly and receives the same two items
     * each time, still labelled page 1 of 4.
     */
    override suspend fun fetchConversations(page: Int): BeaconConversationsApi {
        simulateLatency()
        return moshi.adapter(BeaconConversationsApi::class.java).fromJson(conversationsJson)!!
    }

    /**
     * The count is read from conversationsCountJson and is 75, the same figure as the count in the
     * paging blocks of conversationsJson and articleSearchJson.
     */
    override suspend fun getConversationCount(): Int {
        simulateLatency()
        return moshi.adapter(BeaconConversationsCountApi::class.java).fromJson(
            conversationsCountJson
        )!!.count
    }

    /**
     * No state is kept, so getConversationCount still returns 75 after any number of calls.
     */
    override suspend fun registerPushToken(pushToken: String): Boolean {
        simulateLatency()
        return true
    }

    /**
     * None of the form values, custom field values, timeline events or headers is read. Every call
     * returns the same id after the delay.
     */
    override suspend fun createConversation(
        formFieldValues: FormFieldValues,
        customFieldValues: List<BeaconCustomFieldValue>,
        timelineEvents: List<TimelineEvent>,
        headers: Map<String, String>
    ): String {
        simulateLatency()
        return "MOCK_CONVO_ID"
    }

    /**
     * Each upload returns the same id, so several uploads passed to sendReply or a new
     * conversation give a list of identical ids.
     */
    override suspend fun uploadAttachment(attachment: AttachmentResult): String {
        simulateLatency()
        return "MOCK_ATTACHMENT_ID"
    }

    /**
     * This throws at once, before any delay, so callers see the RuntimeException without waiting.
     */
    override suspend fun getAttachment(url: String): ResponseBody {
        throw RuntimeException("MOCK not implemented")
    }

    /**
     * This waits the full simulated latency and then throws a RuntimeException, so no ResponseBody
     * is ever returned.
     */
    override suspend fun downloadFile(conversationId: String, attachmentId: String): ResponseBody {
        simulateLatency()
        throw RuntimeException("MOCK not implemented")
    }

    /**
     * Raw triple-quoted strings keep their leading newlines and indentation because trimIndent is
     * never called. That surrounding whitespace is accepted by the JSON parser.
     */
    companion object {
        /**
         * Only the token field is read, by getSignedToken; a missing field there leads to its
         * fallback string.
         */
        private val tokenJson = """
        {
            "token":"eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIyNlFwdGZNTVM4dHVrNnVPRTBocnpjZnRoYmNJRWpPODNBdTBnUFp0RzdDbHJJeE41eGFvZjFKdllnMjJSV2tldzRTcE1qSFJRRzkyV0JJQ2xGcEFwS2JSeTYvamsxcUNBMFVOelI5UnU2N2N1Lzk2QThlWllna2xHbTl3VjVHejRUcUFXUFZlWUM5cUdZY3VtNEJuUkZGNnFvQUZHRXlwOUJDMXVjV3FoZHhNT0tEZ3AzS0RKRUkzQXpKUmlreENEdzhQZHZDK0ZyK055UzRhK0VYSVBaM1NtRURtY3BReUY4bjBPRHZ3N1Vhekl5UGdmU2srNVRuSUJPNVFwYUZSOUMwN3JEakFiNmE2VXg5RERPS0tYTXdVSXlLdGhkRXpCUUZicEFiUE1kNVJ3MUhqWmxSc0VFRkx3NXdzckJTMlVaK2pNeWxSSzRGNGVxaEN5UHJRYXI3RzdkYTM0RmREeFdNVkJjQ1gxZ09razNIYm15NUpGR3hmS3h0ZVVndjNYK1NrZ3ZLR1ZFY2pKejJVKzNJdEtwODM4eXpjU09aQUZJQnY0a25jekxOM3JwazlOL0dHMktsTmlWT016RjJod0F0QkRMNndNVEQzcXlvUm9hT3NNeHpJUFlzOGw0MFZTOVp5U29PYzBJVEhzd0F1ZVN2TjFBQVk3NmkyNUd1ckNQZzJINjE1UDJyc2hFT2I0NmphaDdSTWF4eWNldlNmVy9ObHB4VmwyemlReXBWeVdId1hQSXpxdG1NZjl4SUptMkpVVzhJdUZvYUVJVVAyc3RTTEpGUFA5S0hzVGxobWI4dlFCV1FGcU1wcnBPSE5FUytNSUVzNlhHc3U5MHZhamozdU02L3l2dG9sUit1Nkx1LzJraWRQV2VEckR5bDQzMkVWZkVnUkpFNFFweDI0VjFycU44ZWR0YUVKK2hVTXhUMzlQZVkzMERGSU1RdXU0Kytjd3p1eTZuZXl4WGRFdVZWay8wQTBqalBCUW5lVlNnRks6Vm9KbE1RL3Rla0Jna1dOYyIsImlzcyI6ImJlYWNvbi1hcGkiLCJleHAiOjE1NTY3MTgxMDAsImlhdCI6MTU1NjcxNDUwMCwianRpIjoiOWU0MzczNmUtNjliNi00MWNkLWJiYTctN2U2MWUwZDcyMDc2In0.kJ1C4kE9EJfc6NCOIMgOSlkUj1Fn9V9-G5qBT_PA7uw"
        }
        """

        /**
         * Parsed by getConfig on every call. It sets docsEnabled and messagingEnabled to true and
         * turns on chat, attachments and custom fields in the contact form.
         */
        private val configJson = """
        {
            "id": "beaconId",
            "name":"Beacon 1",
            "display": {
                "style":"iconAndText",
                "text":"text label",
                "textAlign":"left",
                "iconImage":"beacon",
                "color":"#32a8d9",
                "postiton":"right",
                "zIndex":1050,
                "showPoweredBy":true
            },
            "docsEnabled":true,
            "messagingEnabled": true,
            "messaging": {
                "expectedResponseTime": "hrs",
                "authType":"basic",
                "chatEnabled":true,
                "contactForm":{
                    "showName":false,
                    "showSubject":false,
                    "allowAttachments":true,
                    "customFieldsEnabled":true,
                    "showGetInTouch":true
                }
            },
            "labels": {
                "searchLabel":"What can we help you with?",
                "noResultsLabel":"Our own text for no results"
            }
         }
        """

        /**
         * Returned for every getArticleDetails id. It holds two related entries, each with id,
         * name and url.
         */
        private val articleDetailsJson = """
            {
                "id":"52b467e9e4b0a3b4e5ec644c",
                "name":"Manage multiple Docs sites",
                "text":"<html><body><p> You might want to create different Docs ss.&nbsp</p></body></html>",
                "related":[
                    {
                        "id":"524db929e4b0c2199a391f39",
                        "name":"Email commands ",
                        "url":"http://docs.support.example/article/43-email-commands"
                    },
                    {
                        "id":"52b5b007e4b0a3b4e5ec64da",
                        "name":"How mailboxes work in Support Desk",
                        "url":"http://docs.support.example/article/231-mailboxes"
                    }
                ],
                "url":"http://docs.support.example/article/229-multiple-docs-sites"
            }
        """

        /**
         * Kept on one line inside the raw string. Each entry pairs a type with a suggestion
         * object, and article suggestions carry id, name and url where link suggestions carry url
         * and text.
         */
        private val articleSuggestionsJson = """
            {"items":[{"type":"article","suggestion":{"id":"54f0a3e8e4b086c0c096a1de","name":"Mock working with variables","url":"http://docs.vendor.example/article/468-variables"}},{"type":"article","suggestion":{"id":"525552b4e4b0fc33a10a7ca1","name":"Forward from Outlook.com and Office365","url":"http://docs.vendor.example/article/76-office-outlook-forwarding"}},{"type":"article","suggestion":{"id":"525216e7e4b00055e61de9d4","name":"Enable and respond to email notifications","url":"http://docs.vendor.example/article/67-email-notifications"}},{"type":"link","suggestion":{"url":"http://support.example","text":"Support Desk"}},{"type":"link","suggestion":{"url":"http://bbc.co.uk","text":"BBC News"}}]}
        """

        /**
         * The two items mirror the two related entries in articleDetailsJson by id, with a preview
         * in place of the full text.
         */
        private val articleSearchJson = """
        {
           "items":[
              {
                 "id":"524db929e4b0c2199a391f39",
                 "name":"Mock Email commands ",
                 "preview":"Email commands allow you to update Support Desk conversations via your email client...",
                 "url":"http://docs.support.example/article/43-email-commands"
              },
              {
                 "id":"52b5b007e4b0a3b4e5ec64da",
                 "name":"Mock How mailboxes work in Support Desk",
                 "preview":"A mailbox in Support Desk is like any other inbox: it holds email. Your support team will work ...",
                 "url":"http://docs.support.example/article/231-mailboxes"
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }
        """

        /**
         * Both items share id 1234, threadCount 5 and the same participants; they differ in
         * subject and preview text. The blank lines before the closing quotes are whitespace only
         * and do not affect parsing.
         */
        private val conversationsJson = """
        {
           "items":[
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"Mock I need help!",
                 "firstThread": {
                    "preview": "I’d like a refund for this month’s subscription as your service has been consistenly crashing",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Alex Meadow",
                        "initials": "AM",
                        "image": "https://assets.support.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Mock Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Jordan Reed",
                        "initials": "JR",
                        "image": "https://assets.support.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Jordan Reed",
                      "initials":"JR",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    },
                    {
                      "name":"Taylor Marsh",
                      "initials":"TM",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    }
                 ]
              },
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"I need help!",
                 "firstThread": {
                    "preview": "I need help adding a team member",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Alex Meadow",
                        "initials": "AM",
                        "image": "https://assets.support.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Jordan Reed",
                        "initials": "JR",
                        "image": "https://assets.support.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Jordan Reed",
                      "initials":"JR",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    },
                    {
                      "name":"Taylor Marsh",
                      "initials":"TM",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    }
                 ]
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }


            """

        /**
         * Three message threads from the same self author, ordered newest first by createdAt, each
         * with an empty attachments list.
         */
        private val threadsJson = """
           {
            "items": [{
                "id": 1637063678,
                "createdAt": "2018-06-08T09:19:16.000Z",
                "body": "Best",
                "type": "message",
                "customerViewed": false,
                "preview": "Best",
                "createdBy": {
                    "type": "self",
                    "name": "Robin",
                    "initials": "R",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637059200,
                "createdAt": "2018-06-08T09:16:11.000Z",
                "body": "Test",
                "type": "message",
                "customerViewed": false,
                "preview": "Test",
                "createdBy": {
                    "type": "self",
                    "name": "Robin",
                    "initials": "R",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637034514,
                "createdAt": "2018-06-08T08:59:46.000Z",
                "body": "This is a ALLL my message",
                "type": "message",
                "customerViewed": false,
                "preview": "This is a ALLL my message",
                "createdBy": {
                    "type": "self",
                    "name": "Robin",
                    "initials": "R",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }],
            "paging": {
                "page": 3,
                "pages": 4,
                "pageSize": 10,
                "count": 32
            }
        }
        """

        /**
         * One conversation whose threads block nests its own items and paging. Each of the two
         * threads lists one attachment-like entry under uploadAttachmentStates.
         */
        private val conversationJson = """
        {
          "id":1234,
          "subject":"I need help!",
          "participants": [
            {
              "name":"Jordan Reed",
              "initials":"JR",
              "image":"https://media.support.example/users/1.1.jpg"
            },
            {
              "name":"Taylor Marsh",
              "initials":"TM",
              "image":"https://media.support.example/users/1.2.jpg"
            }
           ],
           "threads": {
               "items":[
                {
                   "id":1234,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Hello can you help me please ...",
                   "createdBy": {
                      "type": "user",
                      "name": "Jordan Reed",
                      "initials": "JR",
                      "image": "https://assets.support.example/users/4.541.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                },
                {
                   "id":1235,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Of course sir, what do you need?",
                   "createdBy": {
                      "type": "user",
                      "name": "Morgan Lake",
                      "initials": "ML",
                      "image": "https://cdn.support.example/users/120359.49685.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                }
             ],
             "paging" : {
                "page" : 1,
                "pages" : 4,
                "pageSize" : 20,
                "count" : 75
             }
          }
        }
        """

        /**
         * Five agents, each with name, initials and image, read by getAgents through the items
         * wrapper.
         */
        private val agentsJson = """
        {
            "items": [
                {
                    "name": "Casey Stone",
                    "initials": "CS",
                    "image": "https://assets.support.example/users/4338.494.jpg"
                },
                {
                    "name": "Jamie Field",
                    "initials": "JF",
                    "image": "https://assets.support.example/users/4359.536.jpg"
                },
                {
                    "name": "Riley Hill",
                    "initials": "RH",
                    "image": "https://assets.support.example/users/4351.538.jpg"
                },
                {
                    "name": "Quinn Vale",
                    "initials": "QV",
                    "image": "https://1.gravatar.com/avatar/00000000000000000000000000000000"
                },
                {
                    "name": "Avery Grove",
                    "initials": "AG",
                    "image": "https://assets.support.example/users/4351.538.jpg"
                }
            ]
        }
        """

        /**
         * Two custom fields read by getCustomFields. Option ids are only unique within a field,
         * and the id 5 appears both as a field id and as an option id.
         */
        private val customFieldsJson = """
        {
            "items": [{
              "id":5,
              "required":false,
              "type":"singleline",
              "name":"Trello Card",
              "options":[]
           },
           {
              "id":2,
              "required":true,
              "type":"dropdown",
              "name":"Favorite Color",
              "options":[
                 {
                    "id":1,
                    "label":"red"
                 },
                 {
                    "id":5,
                    "label":"blue"
                 }
              ]
           }
        ]
        }
            """

        /**
         * A single count field; getConversationCount reads it through BeaconConversationsCountApi
         * and returns it unchanged.
         */
        private val conversationsCountJson = """
            {
                "count" : 75
            }
            """
    }
}
