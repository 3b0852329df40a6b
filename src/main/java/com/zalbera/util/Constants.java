/*
 * Central store of shared literals: the logger, punctuation for building paths and queries, field
 * names, HTTP status codes, header names, error-message templates, media types and method names.
 * Apart from the logger, nothing here has behaviour. The class only groups values so that every
 * user spells them the same way.
 */
package com.zalbera.util;

import java.util.logging.Logger;

/**
 * Values here are compile-time constants that Java copies into callers, so a changed value needs
 * its users recompiled. The SDK logger is named "com.zalbera.sdk", and java.util.logging settings
 * for that name control its output.
 */
public class Constants  {
    /**
     *  Logger used by the SDK
     */
    public static final Logger LOG = Logger.getLogger("com.zalbera.sdk");

    
    /**
     * The private constructor prevents instances, so everything is reached statically.
     */
    private Constants() {}
    
    /**
     * Punctuation and short tokens that callers join to build URIs and queries, as the normalizer
     * does with QUESTION_MARK, EQUALS and AMPERSAND.
     */
    public static final String NEWLINE = "\n";
    public static final String SPACE = " ";
    public static final String ASTERIX = "*";
    public static final String BLANK_STRING = "";
    public static final String ENCODING = "UTF-8";
    public static final String LOG_HTTP_PREFIX = "HTTP";
    public static final String STATUS_LOG = "STATUS ";
    public static final String EMPTY_STRING = "";
    public static final String BINARY_RESPONSE = "Binary response";
    public static final String XMPP_METHOD = "XMPP";
    public static final String AMPERSAND = "&";
    public static final String QUESTION_MARK = "?";
    public static final String EQUALS = "=";
    
    public static final String DOUBLE_SLASH = "\\";
    public static final String TEXT_PLAIN = "text/plain";
    public static final String MAIL_TO_URI = "mailto:";
    
    
    /**
     * Names of resource fields, kept in one place so that every use has the same spelling.
     */
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String STATUS = "status";
    public static final String PRIORITY = "priority";
    public static final String CREATE_DATE = "createDate";
    public static final String MEDIA = "media";
    public static final String USER_ID = "userId";
    public static final String CHANGES = "changes";
    public static final String ORIG_RESOURCE = "origResource";
    public static final String ORIGINAL_RESOURCE = "originalResource";
    public static final String EVENT_TYPE = "eventType";
    public static final String DELETED = "deleted";
    public static final String LABELS = "labels";
    public static final String DELTA = "delta";
    public static final String DOMAIN = "domain";
    public static final String GUID = "guid";
    public static final String VOICEMAIL = "voice";
    public static final String RESOURCE_URI = "resourceUri";
    public static final String CALL_ID = "callId";
    
    /**
     * HTTP status codes as plain ints for comparing with a response code: 402, 405, 406, 415 and
     * 503 are here, and the rest are in the marked block below.
     */
    public static final int METHOD_NOT_ALLOWED = 405;
    public static final int INSUFFICIENT_CREDIT = 402;
    public static final int SERVICE_UNAVAILABLE = 503;
    public static final int UNSUPPORTED_MEDIA = 415;
    public static final int NOT_ACCEPTABLE = 406;

    // HTTP response code
    public static final int NOT_AUTHORIZED = 401;
    public static final int BAD_REQUEST = 400;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int CONFLICT = 409;
    public static final int PLATFORM_EXCEPTION = 500;
    public static final int GATEWAY_TIMEOUT = 504;
    // End HTTP response code
    public static final int DEFAULT_XMPP_PORT = 5222;
    
    public static final String APPS = "apps";
    
    /**
     * Names of OAuth and login parameters; the oauth_ ones follow standard OAuth parameter
     * spelling.
     */
    public static final String CONSUMER_KEY = "consumerKey";
    public static final String OAUTH_TOKEN = "oauth_token";
    public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
    public static final String SECRET = "secret";
    public static final String OAUTH_CALLBACK = "oauth_callback";
    public static final String OAUTH_APPROVAL = "oauth_approval";
    public static final String PASSWORD = "password";
    public static final String LOGIN = "login";
    public static final String ROLE = "role";
    
    /**
     * Separators and path pieces for URIs, such as the users segment and the token endpoints.
     */
    public static final String PIPE = "|";
    public static final String COMMA = ",";
    public static final String USERS = "users";
    public static final String PUBLIC_KEY_PATH = "/publickey-x509.txt";
    public static final String ACCESS_TOKEN_PATH = "access_token";
    public static final String REQUEST_TOKEN_PATH = "request_token";
    public static final String LOGOFF_PATH = "logout";
    public static final String SLASH = "/";
    /**
     * This concatenates at compile time to "oauth/display_token.html?oauth_token=", ending at the
     * equals sign, ready for a token value.
     */
    public static final String DISPLAY_TOKEN_PATH = "oauth/display_token.html?"+OAUTH_TOKEN+EQUALS;

    public static final String VERSION = "zalbera_java_${version}";
    
    /**
     * HTTP HEADERS
     */
    public static final String CONTENT_RANGE_HEADER = "Content-Range";
    /**
     * Standard HTTP header names, plus two service-specific X- headers for a tracking id and event
     * groups.
     */
    public static final String LOCATION_HEADER = "Location";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";
    public static final String ACCEPT_TYPE_HEADER = "Accept";
    public static final String USER_AGENT_HEADER = "User-Agent";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String TRACKING_ID_HEADER = "X-BT-Zalbera-TrackingId";
    public static final String EVENT_GROUPS_HEADER = "X-BT-Zalbera-EventGroups";
    public static final String RANGE_HEADER = "Range";
    
    /**
     * Short words and marks, such as REQUEST and RESPONSE, kept for building text.
     */
    public static final String THE_WORD_REQUEST = "REQUEST";
    public static final String THE_WORD_RESPONSE = "RESPONSE";
    public static final String DASH = "-";
    public static final String COLON = ":";
    public static final String THE_LETTER_H = "h";
    
    /**
     * In these message templates, %e (held in ERROR_ARG) marks where a detail goes, so
     * INVALID_URI_ERROR becomes "%e is not a valid uri".
     */
    public static final String ENCODE_ERROR = "Could not encode %e";
    public static final String ERROR_ARG = "%e";
    public static final String IS_NOT_A_VALID_URI = " is not a valid uri";
    public static final String SSL_VALIDATION_ERROR = "Cannot validate SSL certificate chain for ";
    public static final String DNS_LOOKUP_ERROR = "Cannot do DNS lookup for ";
    public static final String HTTP_INTERRUPTION_ERROR = "Interrupted while reading from the server";
    public static final String INVALID_URI_ERROR = ERROR_ARG + IS_NOT_A_VALID_URI;
    /**
     * Built the same way, this gives "Could not create an HttpUrlConnection to %e", with the
     * marker at the end.
     */
    public static final String HTTP_URL_CONNECTION_ERROR = "Could not create an HttpUrlConnection to " + Constants.ERROR_ARG;
    public static final String REQUEST_STREAM_WRITE_ERROR = "Unable to write to http request stream";
    public static final String AUTHENTICATE_FIRST_ERROR = "You must authenticate a user first";
    public static final String RESPONSE_CODE_READ_ERROR = "Unable to read http response code";
    public static final String REQUEST_TOKEN_NEEDED_ERROR = "You must create a valid request token using getOAuthRequestToken first";
    
    /**
     * MIME types for Content-Type and Accept values; getTranscription uses the octet-stream one.
     */
    public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    public static final String APPLICATION_JSON = "application/json";
    public static final String AUDIO_MPEG = "audio/mpeg";
    public static final String AUDIO_WAVE = "audio/wave";
    /**
     * HTTP method names. HTTP_GET and GET hold the same text, so either compares equal.
     */
    public static final String HTTP_PUT = "PUT";
    
    public static final String HTTP_POST = "POST";
    public static final String HTTP_GET = "GET";
    public static final String GET = "GET";
    public static final String HTTP_DELETE = "DELETE";
    public static final String HTTP_PREFIX = "http";
    public static final int MAXIMUM_PAGE_SIZE = 25;
}
