/*
 * Gathers the app's server calls into one lazily created singleton, in which each public method
 * pairs a fixed endpoint string with a request data object and a typed listener. Every public
 * method hands off to one of two private helpers. sendRequest wraps the data in a BaseRequest, and
 * sendJsonRequest wraps BaseJsonRequestData in a BaseJsonRequest; both start the request at once
 * and return it. In the shown methods, sendRequest is always called with method value 0 and
 * sendJsonRequest with 1. Endpoint strings are static constants built once, at class
 * initialization, from UserSessionManager.referrer or, for file storage,
 * UserSessionManager.sourceTag.
 */
package com.welrovex.danke.manager;

import com.welrovex.danke.bean.BookTheme;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.bean.StudentInfo;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.GetStudentDictData;
import com.welrovex.danke.net.data.AddCourseData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.net.data.BindOauth2Data;
import com.welrovex.danke.net.data.BindPhoneData;
import com.welrovex.danke.net.data.ChatroomMessageData;
import com.welrovex.danke.net.data.ClassworkListData;
import com.welrovex.danke.net.data.ClockData;
import com.welrovex.danke.net.data.ConfigAlbumData;
import com.welrovex.danke.net.data.ConsumePopupData;
import com.welrovex.danke.net.data.CopyAlbumData;
import com.welrovex.danke.net.data.CourseChangeFileData;
import com.welrovex.danke.net.data.CourseEditableData;
import com.welrovex.danke.net.data.CreateCourseData;
import com.welrovex.danke.net.data.CreateDirData;
import com.welrovex.danke.net.data.DeleteAlbumData;
import com.welrovex.danke.net.data.DeleteCourseData;
import com.welrovex.danke.net.data.DeleteFileData;
import com.welrovex.danke.net.data.DeleteMessageData;
import com.welrovex.danke.net.data.DoCheckNewVersionData;
import com.welrovex.danke.net.data.DoLiveSearchData;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.danke.net.data.DoResetPassData;
import com.welrovex.danke.net.data.DoSearchData;
import com.welrovex.danke.net.data.DoSendSMSData;
import com.welrovex.danke.net.data.GetAlbumCommentData;
import com.welrovex.danke.net.data.GetAlbumContentData;
import com.welrovex.danke.net.data.GetAlbumDetailData;
import com.welrovex.danke.net.data.GetAlbumPDFListData;
import com.welrovex.danke.net.data.GetAlbumPosterData;
import com.welrovex.danke.net.data.GetAlbumVideoMetaData;
import com.welrovex.danke.net.data.GetAllBookIdsData;
import com.welrovex.danke.net.data.GetAllBooksData;
import com.welrovex.danke.net.data.GetAllCategoryData;
import com.welrovex.danke.net.data.GetAudioAlbumContentData;
import com.welrovex.danke.net.data.GetAudioAlbumListData;
import com.welrovex.danke.net.data.GetAudioAlbumModeRequest;
import com.welrovex.danke.net.data.GetBookContentData;
import com.welrovex.danke.net.data.GetBookMarkData;
import com.welrovex.danke.net.data.GetBookShapesData;
import com.welrovex.danke.net.data.GetBookShareData;
import com.welrovex.danke.net.data.GetBookThemeData;
import com.welrovex.danke.net.data.GetBookThemesData;
import com.welrovex.danke.net.data.GetBookVerifyData;
import com.welrovex.danke.net.data.GetBookVipPointsDetailData;
import com.welrovex.danke.net.data.GetBoughtData;
import com.welrovex.danke.net.data.GetBoughtLiveData;
import com.welrovex.danke.net.data.GetCashOutListData;
import com.welrovex.danke.net.data.GetCashOutOverviewData;
import com.welrovex.danke.net.data.GetCashOutPreviewData;
import com.welrovex.danke.net.data.GetClassworkAnswerData;
import com.welrovex.danke.net.data.GetClassworkData;
import com.welrovex.danke.net.data.GetCollectListData;
import com.welrovex.danke.net.data.GetColumnDetailData;
import com.welrovex.danke.net.data.GetCouponsData;
import com.welrovex.danke.net.data.GetCourseContentData;
import com.welrovex.danke.net.data.GetCoursesCommentData;
import com.welrovex.danke.net.data.GetCoursesCommentStarData;
import com.welrovex.danke.net.data.GetCoursesLinkData;
import com.welrovex.danke.net.data.GetCreatedCourseData;
import com.welrovex.danke.net.data.GetDownloadMetaData;
import com.welrovex.danke.net.data.GetEditAlbumDetailData;
import com.welrovex.danke.net.data.GetEditCoursePageData;
import com.welrovex.danke.net.data.GetEnglishOnLineData;
import com.welrovex.danke.net.data.GetEventPopupData;
import com.welrovex.danke.net.data.GetEventsData;
import com.welrovex.danke.net.data.GetFreeClassAudioListData;
import com.welrovex.danke.net.data.GetFreeClassListData;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.net.data.GetHomeWorkAnswerData;
import com.welrovex.danke.net.data.GetIncomeOverviewData;
import com.welrovex.danke.net.data.GetIndexTabV3;
import com.welrovex.danke.net.data.GetLaoYuMixedMarkData;
import com.welrovex.danke.net.data.GetLaoYuTuiJianData;
import com.welrovex.danke.net.data.GetLeaveMessageData;
import com.welrovex.danke.net.data.GetLiveAddressData;
import com.welrovex.danke.net.data.GetLiveDetailData;
import com.welrovex.danke.net.data.GetLiveManagerData;
import com.welrovex.danke.net.data.GetLiveMarkData;
import com.welrovex.danke.net.data.GetMessageCountData;
import com.welrovex.danke.net.data.GetMixedVideosSizeData;
import com.welrovex.danke.net.data.GetMyBookVipData;
import com.welrovex.danke.net.data.GetMyCreatedCoursesData;
import com.welrovex.danke.net.data.GetMyMessage;
import com.welrovex.danke.net.data.GetOpenClassListData;
import com.welrovex.danke.net.data.GetOpenClassRecommendData;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.net.data.GetOrdersStatusData;
import com.welrovex.danke.net.data.GetOtherHomeWorkData;
import com.welrovex.danke.net.data.GetPackageDetailData;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.welrovex.danke.net.data.GetPanFileStatusData;
import com.welrovex.danke.net.data.GetPanRecycleData;
import com.welrovex.danke.net.data.GetPublishSettingData;
import com.welrovex.danke.net.data.GetReadingData;
import com.welrovex.danke.net.data.GetRealNameData;
import com.welrovex.danke.net.data.GetRecAudioAlbumListData;
import com.welrovex.danke.net.data.GetRecCommentData;
import com.welrovex.danke.net.data.GetRecCommentStarData;
import com.welrovex.danke.net.data.GetRecommendDetailData;
import com.welrovex.danke.net.data.GetRecommendMarkData;
import com.welrovex.danke.net.data.GetSeriesData;
import com.welrovex.danke.net.data.GetShareListData;
import com.welrovex.danke.net.data.GetSingleIncome;
import com.welrovex.danke.net.data.GetStudentInfoData;
import com.welrovex.danke.net.data.GetStudentOrder;
import com.welrovex.danke.net.data.GetStudentProfile;
import com.welrovex.danke.net.data.GetStudyProgressCertData;
import com.welrovex.danke.net.data.GetStudyRecordListData;
import com.welrovex.danke.net.data.GetStudyRecordUploadData;
import com.welrovex.danke.net.data.GetTextAudioMarkData;
import com.welrovex.danke.net.data.GetTopHomeWorkData;
import com.welrovex.danke.net.data.GetTotalIncome;
import com.welrovex.danke.net.data.GetUploadAuthData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.GetUsersPromotionImageData;
import com.welrovex.danke.net.data.GetVideoAudioAlbumListData;
import com.welrovex.danke.net.data.GetVideoAudioDetailData;
import com.welrovex.danke.net.data.GetVideoContentData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.GetVideoIntroduceData;
import com.welrovex.danke.net.data.GetVideoMarkData;
import com.welrovex.danke.net.data.GetVideoMetaData;
import com.welrovex.danke.net.data.GetVideoPDFListData;
import com.welrovex.danke.net.data.GetVideoPlayAuthRequest;
import com.welrovex.danke.net.data.GetVideosSizeData;
import com.welrovex.danke.net.data.GetWechatReceiveAuth;
import com.welrovex.danke.net.data.ModifyCourseTopCoverData;
import com.welrovex.danke.net.data.ModiryCourseCoverData;
import com.welrovex.danke.net.data.MoveFileData;
import com.welrovex.danke.net.data.OfflineAlbumData;
import com.welrovex.danke.net.data.OrdersPrepayData;
import com.welrovex.danke.net.data.OrdersUnionByOrderIdData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.net.data.PayFeedbackData;
import com.welrovex.danke.net.data.PostAnswerLikeData;
import com.welrovex.danke.net.data.PostBootData;
import com.welrovex.danke.net.data.PostCashOutData;
import com.welrovex.danke.net.data.PostChangePass;
import com.welrovex.danke.net.data.PostCommentLikeData;
import com.welrovex.danke.net.data.PostCommentRemoveData;
import com.welrovex.danke.net.data.PostExchangeData;
import com.welrovex.danke.net.data.PostPanRecycleData;
import com.welrovex.danke.net.data.PostShareInviteCallbackData;
import com.welrovex.danke.net.data.PostStudentProfile;
import com.welrovex.danke.net.data.PostUploadNameData;
import com.welrovex.danke.net.data.PublishAlbumData;
import com.welrovex.danke.net.data.QueryHotWordsData;
import com.welrovex.danke.net.data.QuerySuggestData;
import com.welrovex.danke.net.data.RefreshTokenData;
import com.welrovex.danke.net.data.RenameAlbumData;
import com.welrovex.danke.net.data.RenameCourseData;
import com.welrovex.danke.net.data.RenameFileData;
import com.welrovex.danke.net.data.ReorderCoursesData;
import com.welrovex.danke.net.data.SaveEditAlbumDetailData;
import com.welrovex.danke.net.data.SaveEditCoursePageData;
import com.welrovex.danke.net.data.SaveHomeworkAnswerData;
import com.welrovex.danke.net.data.SubmitHomeworkAnswerData;
import com.welrovex.danke.net.data.SuperFreeData;
import com.welrovex.danke.net.data.SuperFreeOrderData;
import com.welrovex.danke.net.data.UseSuperfreeData;
import com.welrovex.danke.net.data.VerifiedData;

/**
 * Holds no fields apart from the shared instance, so each method's outcome depends only on its
 * arguments and the static endpoint constants; two callers on different threads share no request
 * state inside this class.
 */
public class RequestApi {

    /**
     * Stays null until the first getInstance call and is never reset afterwards, so one object
     * serves the whole process.
     */
    private static RequestApi instance;

    /**
     * Private so that getInstance is the only way to get an object; nothing is set up here because
     * the class keeps no per-instance state.
     */
    private RequestApi() {
    }

    /**
     * Being synchronized makes the null check and the assignment one atomic step, so two threads
     * racing on first use cannot each build their own object; every later call still takes the
     * lock but only returns the existing instance.
     */
    public static synchronized RequestApi getInstance() {
        if (instance == null) {
            instance = new RequestApi();
        }
        return instance;
    }

    /**
     * Builds a BaseRequest from the method value, full endpoint string, data and listener, starts
     * it and hands it back. The raw BaseRequest construction lets a listener typed on any
     * BaseResponseData subclass pass through, which is how each public method can name its own
     * reply class while sharing this helper.
     */
    private BaseRequest<BaseResponseData> sendRequest(int method, String url, BaseRequestData requestData, BaseRequest.BaseResponseListener<? extends BaseResponseData> listener) {
        BaseRequest request = new BaseRequest(method, url, requestData, listener);
        // The request is started before it is returned, so a caller holding the result cannot
        // change it before it goes out; anything the request needs must already be in requestData
        // or the listener.
        request.sendRequest();
        return request;
    }

    /**
     * Same flow as sendRequest, but it takes BaseJsonRequestData and builds a BaseJsonRequest;
     * public methods whose data is typed as BaseJsonRequestData route here, and in the shown calls
     * they always pass method value 1.
     */
    private BaseJsonRequest<BaseResponseData> sendJsonRequest(int method, String url, BaseJsonRequestData requestData, BaseRequest.BaseResponseListener<? extends BaseResponseData> listener) {
        BaseJsonRequest request = new BaseJsonRequest(method, url, requestData, listener);
        // As on the plain path, the object is already sent by the time the caller receives it.
        request.sendRequest();
        return request;
    }

    //刷新token
    public BaseRequest<BaseResponseData> refreshToken(RefreshTokenData data, BaseRequest.BaseResponseListener<DoLoginData.LoginData> listener) {
        // Uses the plain path with method 0 and expects DoLoginData.LoginData, the same reply
        // class as login, bindPhone and both WeChat calls, so a refreshed session can be handled
        // by the same code as a fresh sign-in.
        return sendRequest(0, refreshTokenUrl, data, listener);
    }

    //	绑定openid
    public BaseJsonRequest<BaseResponseData> bindWechatOauth2(BindOauth2Data data, BaseRequest.BaseResponseListener<DoLoginData.LoginData> listener) {
        // Sends BindOauth2Data as JSON to the bind sub-path; loginWithWechatOauth2 takes the same
        // data and reply classes, so the same filled object type-checks for either call and only
        // the endpoint separates them.
        return sendJsonRequest(1, wechatOauth2BindUrl, data, listener);
    }

    //	oauth2 登录
    public BaseJsonRequest<BaseResponseData> loginWithWechatOauth2(BindOauth2Data data, BaseRequest.BaseResponseListener<DoLoginData.LoginData> listener) {
        // Posts to the base WeChat oauth2 path rather than its bind sub-path; because both methods
        // have identical parameter types, calling the wrong one compiles fine and sends a login
        // where a bind was meant, or the reverse.
        return sendJsonRequest(1, wechatOauth2Url, data, listener);
    }

    //  登录
    public BaseJsonRequest<BaseResponseData> login(DoLoginData doLoginData, BaseRequest.BaseResponseListener<DoLoginData.LoginData> listener) {
        // JSON path with method 1; the reply is parsed against LoginData, a class nested inside
        // the request data type DoLoginData itself, so request and reply definitions live in one
        // place.
        return sendJsonRequest(1, loginUrl, doLoginData, listener);
    }

    //  检查版本
    public BaseRequest<BaseResponseData> checkNewVersion(DoCheckNewVersionData data, BaseRequest.BaseResponseListener<DoCheckNewVersionData.CheckVersionData> listener) {
        // Plain path with method 0; the reply class is nested in DoCheckNewVersionData, and this
        // method adds nothing to the request beyond endpoint and method value.
        return sendRequest(0, versionUrl, data, listener);
    }

    //  获取个人资料
    public BaseRequest<BaseResponseData> getProfile(GetStudentProfile data, BaseRequest.BaseResponseListener<DoLoginData.LoginData> listener) {
        // Reads the profile from profileUrl through the plain path with method 0; postProfile uses
        // the very same URL with method 1 and the JSON path, so the method value and helper are
        // what separate reading from writing here.
        return sendRequest(0, profileUrl, data, listener);
    }

    //  修改个人资料
    public BaseJsonRequest<BaseResponseData> postProfile(PostStudentProfile data, BaseRequest.BaseResponseListener<DoLoginData.LoginData> listener) {
        // Writes the profile and expects DoLoginData.LoginData back, the same class the read
        // returns, so the caller can refresh its local copy from the reply of either call.
        return sendJsonRequest(1, profileUrl, data, listener);
    }

    //  发送验证码
    public BaseJsonRequest<BaseResponseData> sendSms(DoSendSMSData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path; the listener is typed on BaseResponseData itself, so no payload class beyond
        // the common response fields is expected.
        return sendJsonRequest(1, captchaUrl, data, listener);
    }

    //  重置密码
    public BaseJsonRequest<BaseResponseData> resetPassword(DoResetPassData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // Replies with bare BaseResponseData like sendSms; reset and modify hit separate endpoints
        // with distinct data classes, so passing DoResetPassData to modifyPassword fails to
        // compile.
        return sendJsonRequest(1, passwordResetUrl, data, listener);
    }

    //  意见反馈
    public BaseJsonRequest<BaseResponseData> sendFeedback(PayFeedbackData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // Goes through the JSON path and yields only the common response fields.
        return sendJsonRequest(1, feedbackUrl, data, listener);
    }

    //  修改密码
    public BaseJsonRequest<BaseResponseData> modifyPassword(PostChangePass data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // Takes PostChangePass, distinct from the reset flow's DoResetPassData, and posts it to
        // the modify endpoint as JSON.
        return sendJsonRequest(1, passwordModifyUrl, data, listener);
    }

    //  绑定手机号码
    public BaseJsonRequest<BaseResponseData> bindPhone(BindPhoneData data, BaseRequest.BaseResponseListener<DoLoginData.LoginData> listener) {
        // Returns DoLoginData.LoginData, the same class as login, so a phone-binding reply can be
        // fed to the same handler as a login reply.
        return sendJsonRequest(1, phoneBindUrl, data, listener);
    }

    //  订单兑换
    public BaseJsonRequest<BaseResponseData> exchangeOrder(PostExchangeData data, BaseRequest.BaseResponseListener<PostExchangeData.ExchangeData> listener) {
        // The endpoint path ends in a v2 segment, unlike the other order paths here; the reply
        // class is nested in PostExchangeData.
        return sendJsonRequest(1, exchangeUrl, data, listener);
    }

    //  订单历史
    public BaseRequest<BaseResponseData> getOrderHistory(GetStudentOrder data, BaseRequest.BaseResponseListener<GetStudentOrder.GetStudentOrderData> listener) {
        // Adds nothing beyond endpoint and method value, so any paging or filter values have to be
        // carried by the GetStudentOrder object before this call.
        return sendRequest(0, ordersHistoryUrl, data, listener);
    }

    //  获取消息列表
    public BaseRequest<BaseResponseData> getMessageList(GetMyMessage data, BaseRequest.BaseResponseListener<GetMyMessage.GetMyMessageData> listener) {
        // Everything that selects which messages come back must be set on the GetMyMessage object;
        // this method only picks the list endpoint and method 0.
        return sendRequest(0, messagesListUrl, data, listener);
    }

    //  删除消息
    public BaseJsonRequest<BaseResponseData> removeMessage(DeleteMessageData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path returning only common fields; since no list comes back, a caller that needs
        // the updated messages has to call getMessageList again.
        return sendJsonRequest(1, messagesRemoveUrl, data, listener);
    }

    //  提交打卡
    public BaseJsonRequest<BaseResponseData> postCourseComment(ClockData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // Takes ClockData, the same class postRecComment uses; the two differ only in endpoint,
        // coursesCommentUrl here and recCommentUrl there.
        return sendJsonRequest(1, coursesCommentUrl, data, listener);
    }

    //  上传启动信息
    public BaseJsonRequest<BaseResponseData> postBoot(PostBootData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to the users boot endpoint, with only common response fields expected back.
        return sendJsonRequest(1, bootUrl, data, listener);
    }

    //  生成订单
    public BaseJsonRequest<BaseResponseData> unionOrder(OrdersUnionData data, BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse> listener) {
        // Creates an order and returns OrdersUnionData.OrdersUnionResponse; getOrdersUnionById
        // later reads the same reply class back, so both calls can feed one handler.
        return sendJsonRequest(1, ordersUnionUrl, data, listener);
    }
    // 获取专辑详情
    public BaseRequest<BaseResponseData> getAlbumDetail(GetAlbumDetailData data,BaseRequest.BaseResponseListener<GetAlbumDetailData.AlbumDetailResponse> listener){
        // Plain path with method 0 on the bare albums path; more specific album reads use
        // sub-paths of it such as content, audio, book and file.
        return sendRequest(0,albumsUrl,data,listener);
    }
    // 获取支付数据
    public BaseJsonRequest<BaseResponseData> prepayOrder(OrdersPrepayData data,BaseRequest.BaseResponseListener<OrdersPrepayData.OrdersPrepayResponse> listener){
        // JSON path returning OrdersPrepayResponse; in an order flow it sits between unionOrder
        // and getOrdersStatus, but this class enforces no call order, so the caller must supply a
        // data object that refers to an existing order.
        return sendJsonRequest(1,ordersPrepayUrl,data,listener);
    }
    // 获取支付状态详情
    public BaseRequest<BaseResponseData> getOrdersStatus(GetOrdersStatusData data,BaseRequest.BaseResponseListener<GetOrdersStatusData.GetOrderStatusResponse> listener){
        // Uses ordersUrl, which holds the same path string as ordersQueryUrl used by
        // getOrdersUnionById; both use method 0 and the plain path, so only the data object and
        // the expected reply class tell the two calls apart.
        return sendRequest(0,ordersUrl,data,listener);
    }
    // 获取上传音频信息
    public BaseRequest<BaseResponseData> getResToken(GetUploadTokenData data,BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData> listener){
        // Reads upload credentials from the res token endpoint, whose constant is the only one in
        // this class declared public.
        return sendRequest(0,resTokenUrl,data,listener);
    }
    // 获取专辑评论列表
    public BaseRequest<BaseResponseData> getAlbumComments(GetAlbumCommentData data,BaseRequest.BaseResponseListener<GetAlbumCommentData.AlbumCommentData> listener){
        // Plain path; the reply class AlbumCommentData is shared with getCoursesComments and
        // getRecComments, so all three comment lists can be shown by one handler.
        return sendRequest(0,albumCommentsUrl,data,listener);
    }
    //获取课程评论列表
    public BaseRequest<BaseResponseData> getCoursesComments(GetCoursesCommentData data,BaseRequest.BaseResponseListener<GetAlbumCommentData.AlbumCommentData> listener){
        // The request class is GetCoursesCommentData, but the reply reuses
        // GetAlbumCommentData.AlbumCommentData rather than a class of its own.
        return sendRequest(0,coursesCommentsUrl,data,listener);
    }
    //获取推荐课评论列表
    public BaseRequest<BaseResponseData> getRecComments(GetRecCommentData data,BaseRequest.BaseResponseListener<GetAlbumCommentData.AlbumCommentData> listener){
        // Same reply class as the album and course comment lists, fetched from the rec comments
        // endpoint with method 0.
        return sendRequest(0,recCommentsUrl,data,listener);
    }
    //获取课程评论列表-按照打卡状态
    public BaseRequest<BaseResponseData> getCoursesCommentStars(GetCoursesCommentStarData data,BaseRequest.BaseResponseListener<GetCoursesCommentData.CourseStarCommentData> listener){
        // The reply class is nested in GetCoursesCommentData even though the request class is
        // GetCoursesCommentStarData; getRecCommentStars expects the same reply.
        return sendRequest(0,coursesCommentStarUrl,data,listener);
    }
    // 课程评论点赞
    public BaseJsonRequest<BaseResponseData> likeCourseComment(PostCommentLikeData data,BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData> listener){
        // JSON path; like and unlike share PostCommentLikeData and the reply class, so the only
        // thing that decides the action is which method, and therefore which endpoint, the caller
        // picks.
        return sendJsonRequest(1,coursesCommentLikeUrl,data,listener);
    }
    // 课程评论取消点赞
    public BaseJsonRequest<BaseResponseData> unlikeCourseComment(PostCommentLikeData data,BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData> listener){
        // Mirror of likeCourseComment on the unlike endpoint; the class keeps no record of liked
        // state, so the caller must track which of the two to send.
        return sendJsonRequest(1,coursesCommentUnlikeUrl,data,listener);
    }
    //获取专辑详情
    public BaseRequest<BaseResponseData> getAlbumContent(GetAlbumContentData data,BaseRequest.BaseResponseListener<GetAlbumContentData.AlbumContentData> listener){
        // Shares its label with getAlbumDetail, yet targets the album content sub-path and returns
        // AlbumContentData instead of AlbumDetailResponse.
        return sendRequest(0,albumContentUrl,data,listener);
    }
    //获取英语旅游页
    public BaseRequest<BaseResponseData> getEnglishOnLine(GetEnglishOnLineData data,BaseRequest.BaseResponseListener<GetEnglishOnLineData.EnglishOnLineData> listener){
        // Reads from the columns english path with method 0 through the plain helper.
        return sendRequest(0,columnsEnglishUrl,data,listener);
    }
    //获取课程推荐
    public BaseRequest<BaseResponseData> getRecommendBanner(GetLaoYuTuiJianData data, BaseRequest.BaseResponseListener<GetLaoYuTuiJianData.GetLaoYuTuiJianResponse> listener) {
        // Fetches from the courses ads endpoint using GetLaoYuTuiJianData; the method name and the
        // endpoint name differ, so search by coursesAdsUrl when tracing this call.
        return sendRequest(0,coursesAdsUrl,data,listener);
    }
    //获取目录
    public BaseRequest<BaseResponseData> getCategories(GetAllCategoryData data,BaseRequest.BaseResponseListener<GetHomePageData.HomePageData.CategoriesBean> listener){
        // The listener type is GetHomePageData.HomePageData.CategoriesBean, the same nested class
        // the home page reply uses, so category data has one shape in both replies.
        return sendRequest(0,categoriesUrl,data,listener);
    }
    //获取系列课
    public BaseRequest<BaseResponseData> getSeries(GetSeriesData data,BaseRequest.BaseResponseListener<GetSeriesData.SeriesDetialResponse> listener){
        // Plain path on the bare series path; the reply class is nested in GetSeriesData.
        return sendRequest(0,seriesUrl,data,listener);
    }
    //获取已购列表
    public BaseRequest<BaseResponseData> getBoughtAlbums(GetBoughtData data,BaseRequest.BaseResponseListener<GetBoughtData.GetBoughtResponse> listener){
        // Uses the v2 bought-albums path; getBoughtLives uses the matching v2 path for lives, each
        // with its own reply class.
        return sendRequest(0,albumsBoughtUrl,data,listener);
    }
    // 直播回顾
    public BaseRequest<BaseResponseData> getBoughtLives(GetBoughtLiveData data,BaseRequest.BaseResponseListener<GetBoughtLiveData.GetBoughtLiveResponse> listener){
        // Reads the v2 bought-lives path with method 0 and returns GetBoughtLiveResponse.
        return sendRequest(0,livesBoughtUrl,data,listener);
    }
    //获取置顶作业列表
    public BaseRequest<BaseResponseData> getTopHomeWork(GetTopHomeWorkData data,BaseRequest.BaseResponseListener<GetTopHomeWorkData.TopHomeWorkData> listener){
        // The top and other answer lists share TopHomeWorkData as reply class, so a caller can
        // merge them into one list; only the data class and endpoint differ.
        return sendRequest(0,coursesAnswerTopUrl,data,listener);
    }
    //获取其它作业列表
    public BaseRequest<BaseResponseData> getOtherHomeWork(GetOtherHomeWorkData data,BaseRequest.BaseResponseListener<GetTopHomeWorkData.TopHomeWorkData> listener){
        // Same reply class as getTopHomeWork, taken from the courses answer others endpoint.
        return sendRequest(0,coursesAnswerOthersUrl,data,listener);
    }
    //获取音频详情
    public BaseRequest<BaseResponseData> getAudioAlbumContent(GetAudioAlbumContentData data,BaseRequest.BaseResponseListener<GetAudioAlbumContentData.AudioAlbumContentData> listener){
        // Plain path to albums audio; getFreeAudioContent sends the same data class and expects
        // the same reply class, but from the free all endpoint.
        return sendRequest(0,albumsAudioUrl,data,listener);
    }
    //获取音频专辑列表  过去的课的录音
    public BaseRequest<BaseResponseData> getAudioAlbumList(GetAudioAlbumListData data,BaseRequest.BaseResponseListener<GetAudioAlbumListData.AudioAlbumListData> listener){
        // Reads the albums audio list sub-path and returns
        // GetAudioAlbumListData.AudioAlbumListData, a class distinct from the rec list's
        // AudioAlbumListData despite the same simple name.
        return sendRequest(0,albumsAudioListUrl,data,listener);
    }
    //获取直播详情
    public BaseRequest<BaseResponseData> getLiveDetail(GetLiveDetailData data,BaseRequest.BaseResponseListener<GetLiveDetailData.LiveDetail> listener){
        // Bare lives path; address, mark, admin and search are sub-paths of it used by other
        // methods.
        return sendRequest(0,livesUrl,data,listener);
    }
    //获消息数量
    public BaseRequest<BaseResponseData> getMessageCount(GetMessageCountData data,BaseRequest.BaseResponseListener<GetMessageCountData.MessageCountData> listener){
        // Reads the badge endpoint, separate from the message list, so a count can be refreshed
        // without fetching the messages themselves.
        return sendRequest(0,messagesBadgeUrl,data,listener);
    }
    //获取优惠券列表
    public BaseRequest<BaseResponseData> getCoupons(GetCouponsData data,BaseRequest.BaseResponseListener<GetCouponsData.GetCouponsResponse> listener){
        // Plain path on coupons mine with method 0; the reply class is nested in GetCouponsData.
        return sendRequest(0,couponsMineUrl,data,listener);
    }
    //获取视频详情
    public BaseRequest<BaseResponseData> getVideoDetail(GetVideoDetailData data,BaseRequest.BaseResponseListener<GetVideoDetailData.VideoDetail> listener){
        // VideoDetail from here contains a nested ListBean, which is exactly the reply class
        // getVideoContent expects from the play endpoint.
        return sendRequest(0,videosUrl,data,listener);
    }
    //获取直播链接
    public BaseRequest<BaseResponseData> getLiveAddress(GetLiveAddressData data,BaseRequest.BaseResponseListener<GetLiveAddressData.LiveAddressResponse> listener){
        // Reads the lives address sub-path and returns LiveAddressResponse.
        return sendRequest(0,livesAddressUrl,data,listener);
    }
    //获取聊天室消息
    public BaseRequest<BaseResponseData> getChatroomMessages(ChatroomMessageData data,BaseRequest.BaseResponseListener<ChatroomMessageData.ChatroomMessageResponse> listener){
        // getAdminChatroomMessages takes the same data and reply classes but hits the admin
        // sub-path, so only the chosen method separates the two feeds.
        return sendRequest(0,chatroomMessagesUrl,data,listener);
    }
    //获取超级体验卡
    public BaseRequest<BaseResponseData> getSuperFree(SuperFreeData data,BaseRequest.BaseResponseListener<SuperFreeData.SuperFreeResponse> listener){
        // The superfree read uses the plain path, while the use and order calls that follow go
        // through the JSON path.
        return sendRequest(0,superfreeMineUrl,data,listener);
    }
    //使用超级体验卡
    public BaseJsonRequest<BaseResponseData> useSuperFree(UseSuperfreeData data,BaseRequest.BaseResponseListener<UseSuperfreeData.UseSuperfreeResponse> listener){
        // JSON path with method 1, returning its own UseSuperfreeResponse.
        return sendJsonRequest(1,superfreeUseUrl,data,listener);
    }
    //超级体验卡购买
    public BaseJsonRequest<BaseResponseData> orderSuperFree(SuperFreeOrderData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // Returns only common fields, unlike useSuperFree which has a dedicated reply class.
        return sendJsonRequest(1,superfreeOrderUrl,data,listener);
    }
    //获取留言列表
    public BaseRequest<BaseResponseData> getLeaveMessages(GetLeaveMessageData data,BaseRequest.BaseResponseListener<GetLeaveMessageData.LeaveMessageData> listener){
        // Shares GetLeaveMessageData and its reply with getRecLeaveMessages; this one reads the
        // album comment label endpoint, the other the rec comment label endpoint.
        return sendRequest(0,albumsCommentLabelUrl,data,listener);
    }

    //获取留言列表
    public BaseRequest<BaseResponseData> getRecLeaveMessages(GetLeaveMessageData data,BaseRequest.BaseResponseListener<GetLeaveMessageData.LeaveMessageData> listener){
        // Same data and reply classes as getLeaveMessages, directed at rec comment label.
        return sendRequest(0,recCommentLabelUrl,data,listener);
    }
    //获取首页
    public BaseRequest<BaseResponseData> getHomePage(GetHomePageData data,BaseRequest.BaseResponseListener<GetHomePageData.HomePageData> listener){
        // Uses the v3 index under columns; getColumnHomePage expects the same HomePageData class
        // from the bare columns path.
        return sendRequest(0,columnsIndexUrl,data,listener);
    }
    //获取活动假弹窗
    public BaseRequest<BaseResponseData> getEventPopup(GetEventPopupData data,BaseRequest.BaseResponseListener<GetEventPopupData.GetEventPopupResponse> listener){
        // Plain path on the popups endpoint with method 0; the reply class is nested in
        // GetEventPopupData.
        return sendRequest(0,popupsUrl,data,listener);
    }
    //假弹窗已读
    public BaseRequest<BaseResponseData> getConsumePopup(ConsumePopupData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // Marks a popup as consumed through the plain path with method 0, unlike most
        // state-changing calls here, which use the JSON path with 1.
        return sendRequest(0,popupsConsumeUrl,data,listener);
    }
    //获取活动假
    public BaseRequest<BaseResponseData> getColumnDetail(GetColumnDetailData data,BaseRequest.BaseResponseListener<GetColumnDetailData.GetColumnDetailResponse> listener){
        // columnsUrl is shared by four methods: this one, getBookColumn, getBookIndex and
        // getColumnHomePage. All pass GetColumnDetailData with method 0 and differ only in the
        // reply class, so anything that makes the server answer differently has to be in the data
        // object.
        return sendRequest(0,columnsUrl,data,listener);
    }
    //提交书课程学习记录
    public BaseJsonRequest<BaseResponseData> markBook(GetBookMarkData data, BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // Progress marks for book, audio, mixed audio, video, live and rec all go through the JSON
        // path with bare-response replies, each on its own mark endpoint.
        return sendJsonRequest(1,booksMarkUrl,data,listener);
    }
    //验证书课程定位
    public BaseRequest<BaseResponseData> verifyBookPoints(GetBookVerifyData data, BaseRequest.BaseResponseListener<GetBookVerifyData.BookVerifyData> listener){
        // Checks book location data on the books points verify endpoint with method 0, returning
        // BookVerifyData.
        return sendRequest(0,booksPointsVerifyUrl,data,listener);
    }
    //分享长图
    public BaseRequest<BaseResponseData> getBookShare(GetBookShareData data,BaseRequest.BaseResponseListener<GetBookShareData.GetBookShareResponse> listener){
        // Plain path to the books share endpoint; the reply class is nested in GetBookShareData.
        return sendRequest(0,booksShareUrl,data,listener);
    }
    //册课程详情
    public BaseRequest<BaseResponseData> getBookColumn(GetColumnDetailData data,BaseRequest.BaseResponseListener<GetColumnDetailData.GetBookColumnResponse> listener){
        // Same URL, method and data class as getColumnDetail; only the expected
        // GetBookColumnResponse differs.
        return sendRequest(0,columnsUrl,data,listener);
    }
    //课程详情
    public BaseRequest<BaseResponseData> getBookContent(GetBookContentData data,BaseRequest.BaseResponseListener<GetBookContentData.GetBookContentResponse> listener){
        // Reads the albums book sub-path and returns GetBookContentResponse.
        return sendRequest(0,albumsBookUrl,data,listener);
    }
    //扫码升级
    public BaseJsonRequest<BaseResponseData> postBookVipRedeem(BaseJsonRequestData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // Accepts the base BaseJsonRequestData rather than a dedicated subclass, so any subclass
        // type-checks here and the body's fields depend entirely on what the caller passes.
        return sendJsonRequest(1,booksVipRedeemUrl,data,listener);
    }
    //考学期限详情
    public BaseRequest<BaseResponseData> getBookVipPointsLog(GetBookVipPointsDetailData data,BaseRequest.BaseResponseListener<GetBookVipPointsDetailData.BookVipPointsDetailResponse> listener){
        // Plain path on the books vip points log endpoint; reply class nested in
        // GetBookVipPointsDetailData.
        return sendRequest(0,booksVipPointsLogUrl,data,listener);
    }
    //我的考学期限
    public BaseRequest<BaseResponseData> getMyBookVip(GetMyBookVipData data, BaseRequest.BaseResponseListener<BookVip> listener){
        // The reply is the BookVip bean directly, not a response class nested in the request type.
        return sendRequest(0,booksVipMineUrl,data,listener);
    }
    //查看销售特征
    public BaseRequest<BaseResponseData> getOrderSalesFeature(GetOrderSalesFeatureData data,BaseRequest.BaseResponseListener<GetOrderSalesFeatureData.OrderSalesFeatureBean> listener){
        // Plain path on orders sales feature, returning OrderSalesFeatureBean.
        return sendRequest(0,ordersSalesFeatureUrl,data,listener);
    }
    //分享成功后
    public BaseJsonRequest<BaseResponseData> postShareDiscount(BaseJsonRequestData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // Also typed on base BaseJsonRequestData; the shape of the body is set by whatever
        // subclass the caller supplies.
        return sendJsonRequest(1,ordersShareDiscountUrl,data,listener);
    }
    //获取公开课标签
    public BaseRequest<BaseResponseData> getOpenClassTags(GetOpenClassRecommendData data,BaseRequest.BaseResponseListener<GetOpenClassRecommendData.OpenClassRecommendData> listener){
        // Tags come from opens tags and the class list from bare opens, both through the plain
        // path with method 0.
        return sendRequest(0,opensTagsUrl,data,listener);
    }
    //         获取公开课列表
    public BaseRequest<BaseResponseData> getOpenClassList(GetOpenClassListData data,BaseRequest.BaseResponseListener<GetOpenClassListData.OpenClassListData> listener){
        // Reads the bare opens path and returns OpenClassListData.
        return sendRequest(0,opensUrl,data,listener);
    }
    //获取热点
    public BaseRequest<BaseResponseData> getSearchHotWords(QueryHotWordsData data,BaseRequest.BaseResponseListener<QueryHotWordsData.QueryHotWordsResponse> listener){
        // Hotword, query and suggest are three separate endpoints under search, each with its own
        // data and reply classes.
        return sendRequest(0,searchHotwordUrl,data,listener);
    }
    //搜索查询
    public BaseRequest<BaseResponseData> searchQuery(DoSearchData data,BaseRequest.BaseResponseListener<DoSearchData.SearchResponseData> listener){
        // Plain path on search query; the search terms must already be set on the DoSearchData
        // object.
        return sendRequest(0,searchQueryUrl,data,listener);
    }
    //搜索联想查询
    public BaseRequest<BaseResponseData> getSearchSuggest(QuerySuggestData data,BaseRequest.BaseResponseListener<QuerySuggestData.QuerySuggestResponse> listener){
        // Reads search suggest with method 0 and returns QuerySuggestResponse.
        return sendRequest(0,searchSuggestUrl,data,listener);
    }
    //获取订单信息  //查看订单支付状态
    public BaseRequest<BaseResponseData> getOrdersUnionById(OrdersUnionByOrderIdData data,BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse> listener){
        // Reads the order back as OrdersUnionResponse, the class unionOrder returns on creation;
        // the path equals the one getOrdersStatus uses.
        return sendRequest(0,ordersQueryUrl,data,listener);
    }
    //获取课程详情
    public BaseRequest<BaseResponseData> getCourseContent(GetCourseContentData data,BaseRequest.BaseResponseListener<GetCourseContentData.CourseContentData> listener){
        // Plain path to courses content, returning CourseContentData.
        return sendRequest(0,coursesContentUrl,data,listener);
    }
    //获取视频详情
    public BaseRequest<BaseResponseData> getVideoContent(GetVideoContentData data,BaseRequest.BaseResponseListener<GetVideoDetailData.VideoDetail.ListBean> listener){
        // Reads the videos play endpoint and returns VideoDetail.ListBean, one entry type of the
        // video detail reply.
        return sendRequest(0,videosPlayUrl,data,listener);

    }
    //获取混播音频详情
    public BaseRequest<BaseResponseData> getVideoAudioDetail(GetVideoAudioDetailData data,BaseRequest.BaseResponseListener<GetVideoAudioDetailData.GetVideoAudioDetailResponse> listener){
        // Reads the albums audio mixed path and returns GetVideoAudioDetailResponse.
        return sendRequest(0,albumsAudioMixedUrl,data,listener);
    }
    //混播音频播放鉴权
    public BaseRequest<BaseResponseData> getAudioMixedPlayAuth(GetVideoPlayAuthRequest data,BaseRequest.BaseResponseListener<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse> listener) {
        // GetVideoPlayAuthRequest and its reply are shared by four play-auth calls: this one,
        // getRecVideoPlayAuth, getPanFilePlayAuth and getCoursePlayAuth; the endpoint each method
        // picks is the only difference.
        return sendRequest(0, albumsAudioMixedPlayUrl, data, listener);
    }
    //混播音频播放完
    public BaseJsonRequest<BaseResponseData> postAudioMixedMark(GetLaoYuMixedMarkData data, BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // JSON path to the mixed audio mark endpoint; only common fields come back.
        return sendJsonRequest(1,albumsAudioMixedMarkUrl,data,listener);
    }
    //获取可用音频句子
    public BaseRequest<BaseResponseData> getAudioAlbumMode(GetAudioAlbumModeRequest data,BaseRequest.BaseResponseListener<GetAudioAlbumModeRequest.GetAudioAlbumModeResponse> listener){
        // Plain path on albums audio mode, returning GetAudioAlbumModeResponse.
        return sendRequest(0, albumsAudioModeUrl,data,listener);

    }
    //提交音频课程句子学习记录
    public BaseJsonRequest<BaseResponseData> postAudioMark(GetTextAudioMarkData data, BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // JSON path to the albums audio mark endpoint, with bare-response reply.
        return sendJsonRequest(1,albumsAudioMarkUrl,data,listener);

    }
    //提交视频课程学习记录
    public BaseJsonRequest<BaseResponseData> postVideoMark(GetVideoMarkData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // JSON path to videos mark; only common fields come back.
        return sendJsonRequest(1,videosMarkUrl,data,listener);

    }
    //提交直播课程学习记录
    public BaseJsonRequest<BaseResponseData> postLiveMark(GetLiveMarkData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // JSON path to lives mark, with bare-response reply like the other mark calls.
        return sendJsonRequest(1,livesMarkUrl,data,listener);

    }
    //获取视频课程基本信息
    public BaseRequest<BaseResponseData> getVideoIntroduce(GetVideoIntroduceData data,BaseRequest.BaseResponseListener<GetVideoIntroduceData.VideoIntorduceResponse> listener){
        // Reads videos intro with method 0 and returns VideoIntorduceResponse.
        return sendRequest(0,videosIntroUrl,data,listener);

    }
    // 获取视频课程课表
    public BaseRequest<BaseResponseData> getVideoMeta(GetVideoMetaData data,BaseRequest.BaseResponseListener<GetVideoMetaData.VideoMetaResponse> listener){
        // VideoMetaResponse is shared with getAlbumVideoMeta, which reads the mixed audio meta
        // path instead.
        return sendRequest(0,videosMetaUrl,data,listener);

    }
   // 获取混播视频课程课表
    public BaseRequest<BaseResponseData> getAlbumVideoMeta(GetAlbumVideoMetaData data,BaseRequest.BaseResponseListener<GetVideoMetaData.VideoMetaResponse> listener){
        // Sends GetAlbumVideoMetaData but expects the reply class defined in GetVideoMetaData.
        return sendRequest(0,albumsAudioMixedMetaUrl,data,listener);

    }
    // 获取免费课程列表
    public BaseRequest<BaseResponseData> getFreeClassList(GetFreeClassListData data,BaseRequest.BaseResponseListener<GetFreeClassListData.FreeClassListData> listener){
        // Reads free more with method 0, returning FreeClassListData.
        return sendRequest(0,freeMoreUrl,data,listener);

    }
    // 获取免费课程详情
    public BaseRequest<BaseResponseData> getFreeAudioContent(GetAudioAlbumContentData data,BaseRequest.BaseResponseListener<GetAudioAlbumContentData.AudioAlbumContentData> listener){
        // Reuses GetAudioAlbumContentData for both request and reply, matching
        // getAudioAlbumContent, but reads the free all endpoint.
        return sendRequest(0,freeAllUrl,data,listener);

    }
    // 获取推荐课音频列表
    public BaseRequest<BaseResponseData> getRecAudioAlbumList(GetRecAudioAlbumListData data,BaseRequest.BaseResponseListener<GetRecAudioAlbumListData.AudioAlbumListData> listener){
        // Its reply class, AudioAlbumListData nested in GetRecAudioAlbumListData, is also what
        // getFreeAudioList returns.
        return sendRequest(0,recAudioListUrl,data,listener);
    }
    // 获取套餐详情 /套餐下的课程列表
    public BaseRequest<BaseResponseData> getBookIndex(GetColumnDetailData data,BaseRequest.BaseResponseListener<GetColumnDetailData.GetBookIndexResponse> listener){
        // Fourth user of columnsUrl with GetColumnDetailData; it expects GetBookIndexResponse.
        return sendRequest(0,columnsUrl,data,listener);
    }
    // 获取推荐课详情
    public BaseRequest<BaseResponseData> getRecommendDetail(GetRecommendDetailData data,BaseRequest.BaseResponseListener<GetRecommendDetailData.RecommendDetailResponse> listener){
        // Plain path on the bare rec endpoint, returning RecommendDetailResponse.
        return sendRequest(0, recUrl,data,listener);
    }
    // 获取推荐课播放鉴权
    public BaseRequest<BaseResponseData> getRecVideoPlayAuth(GetVideoPlayAuthRequest data, BaseRequest.BaseResponseListener<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse> listener){
        // Play-auth call on the rec video play endpoint, sharing its data and reply classes with
        // the other play-auth calls.
        return sendRequest(0, recVideoPlayUrl,data,listener);
    }
    //获取套餐详情
    public BaseRequest<BaseResponseData> getPackageDetail(GetPackageDetailData data, BaseRequest.BaseResponseListener<GetPackageDetailData.PackageDetailResponse> listener){
        // Reads the bare packages path with method 0, returning PackageDetailResponse.
        return sendRequest(0, packagesUrl,data,listener);
    }
    //获取免费课的音频列表
    public BaseRequest<BaseResponseData> getFreeAudioList(GetFreeClassAudioListData data, BaseRequest.BaseResponseListener<GetRecAudioAlbumListData.AudioAlbumListData> listener){
        // Request type is GetFreeClassAudioListData, while the reply is borrowed from the rec
        // audio list.
        return sendRequest(0, freeAudioUrl,data,listener);
    }
    // 获取专辑可下载pdf 列表
    public BaseRequest<BaseResponseData> getAlbumPdfList(GetAlbumPDFListData data, BaseRequest.BaseResponseListener<GetAlbumPDFListData.GetAlbumPDFListMode> listener){
        // GetAlbumPDFListMode is the reply for both the album and the video file lists.
        return sendRequest(0, albumsFileUrl,data,listener);
    }
    // 获取视频课程可下载pdf 列表
    public BaseRequest<BaseResponseData> getVideoPdfList(GetVideoPDFListData data, BaseRequest.BaseResponseListener<GetAlbumPDFListData.GetAlbumPDFListMode> listener){
        // Sends GetVideoPDFListData to videos file and expects the album file list's reply class.
        return sendRequest(0, videosFileUrl,data,listener);
    }
    //分享回调
    public BaseJsonRequest<BaseResponseData> postShareInviteCallback(PostShareInviteCallbackData data, BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // JSON path to share callback with bare-response reply.
        return sendJsonRequest(1, shareCallbackUrl,data,listener);
    }
    // 批量获取视频课程大小
    public BaseRequest<BaseResponseData> getVideosSize(GetVideosSizeData data,BaseRequest.BaseResponseListener<GetVideosSizeData.VideoSizeResponse> listener){
        // Video and mixed-video size lookups share VideoSizeResponse, so one handler can total
        // sizes from both.
        return sendRequest(0, videosSizeUrl,data,listener);
    }
    // 批量获取混播视频视频大小
    public BaseRequest<BaseResponseData> getMixedVideosSize(GetMixedVideosSizeData data,BaseRequest.BaseResponseListener<GetVideosSizeData.VideoSizeResponse> listener){
        // Reads the mixed size sub-path with GetMixedVideosSizeData and the shared size reply.
        return sendRequest(0, albumsAudioMixedSizeUrl,data,listener);
    }
    // 提交学习记录
    public BaseJsonRequest<BaseResponseData> postStudyRecord(GetStudyRecordUploadData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // JSON path to study record upload; only common fields come back.
        return sendJsonRequest(1, studyRecordUploadUrl,data,listener);
    }
    // 学习记录列表
    public BaseRequest<BaseResponseData> getStudyRecords(GetStudyRecordListData data,BaseRequest.BaseResponseListener<GetStudyRecordListData.StudyRecordListData> listener){
        // Reads study record mine with method 0, returning StudyRecordListData.
        return sendRequest(0, studyRecordMineUrl,data,listener);
    }
    // 分享记录列表
    public BaseRequest<BaseResponseData> getShareList(GetShareListData data,BaseRequest.BaseResponseListener<GetShareListData.ShareListResponse> listener){
        // Plain path on share list, returning ShareListResponse.
        return sendRequest(0, shareListUrl,data,listener);
    }
    //获取全部书籍信息
    public BaseRequest<BaseResponseData> getAllBooks(GetAllBooksData data, BaseRequest.BaseResponseListener<GetAllBooksData.GetAllBookResponseData> listener){
        // The book calls from here on sit under the columns book v3 prefix: all, themes, shapes,
        // theme and all ids.
        return sendRequest(0,columnsBookAllUrl,data,listener);
    }
    //获取书籍主题
    public BaseRequest<BaseResponseData> getBookThemes(GetBookThemesData data,BaseRequest.BaseResponseListener<GetBookThemesData.GetBookThemesResponseData> listener){
        // Reads the themes list with method 0 and returns GetBookThemesResponseData.
        return sendRequest(0, columnsBookThemesUrl,data,listener);
    }
    //获取书籍形状
    public BaseRequest<BaseResponseData> getBookShapes(GetBookShapesData data,BaseRequest.BaseResponseListener<GetBookShapesData.GetBookShapesResponseData> listener){
        // Reads the shapes list with method 0 and returns GetBookShapesResponseData.
        return sendRequest(0, columnsBookShapesUrl,data,listener);
    }
    //获取书籍主题详情
    public BaseRequest<BaseResponseData> getBookTheme(GetBookThemeData data,BaseRequest.BaseResponseListener<BookTheme> listener){
        // The reply is the BookTheme bean directly, unlike the themes list call, which wraps its
        // reply.
        return sendRequest(0, columnsBookThemeUrl,data,listener);
    }
    //获取所有书籍id（权限）
    public BaseRequest<BaseResponseData> getAllBookIds(GetAllBookIdsData data,BaseRequest.BaseResponseListener<GetAllBookIdsData.GetAllBookIdsResponseData> listener){
        // Reads the all ids sub-path of the v3 book endpoint and returns
        // GetAllBookIdsResponseData.
        return sendRequest(0, columnsBookAllIdsUrl,data,listener);
    }
    //提交课程学习记录
    public BaseJsonRequest<BaseResponseData> postRecommendMark(GetRecommendMarkData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // JSON path to rec mark, with bare-response reply.
        return sendJsonRequest(1, recMarkUrl,data,listener);
    }
    // 获取音频分类列表
    public BaseRequest<BaseResponseData> getVideoAudioAlbumList(GetVideoAudioAlbumListData data,BaseRequest.BaseResponseListener<GetVideoAudioAlbumListData.VideoAudioAlbumListData> listener){
        // Reads videos audio list with method 0, returning VideoAudioAlbumListData.
        return sendRequest(0, videosAudioListUrl,data,listener);
    }
    // 获取下载信息
    public BaseJsonRequest<BaseResponseData> postDownloadMeta(GetDownloadMetaData data,BaseRequest.BaseResponseListener<GetDownloadMetaData.DownloadMetaData> listener){
        // Goes through the JSON path with method 1, yet returns a typed DownloadMetaData reply
        // rather than bare common fields.
        return sendJsonRequest(1, downloadMetaUrl,data,listener);
    }
    // 获取直播主讲老师
    public BaseRequest<BaseResponseData> getLiveManager(GetLiveManagerData data,BaseRequest.BaseResponseListener<GetLiveManagerData.LiveManagerResponse> listener){
        // Reads lives admin with method 0, returning LiveManagerResponse.
        return sendRequest(0, livesAdminUrl,data,listener);
    }
    // 收藏课程
    public BaseJsonRequest<BaseResponseData> postCollect(BaseJsonRequestData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // Collect and cancel both accept base BaseJsonRequestData, so the same data object can be
        // sent to either endpoint.
        return sendJsonRequest(1, collectUrl,data,listener);
    }
    // 取消收藏
    public BaseJsonRequest<BaseResponseData> postCollectCancel(BaseJsonRequestData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // JSON path to collect cancel with bare-response reply.
        return sendJsonRequest(1, collectCancelUrl,data,listener);
    }
    // 获取收藏列表
    public BaseRequest<BaseResponseData> getCollectList(GetCollectListData data,BaseRequest.BaseResponseListener<GetCollectListData.CollectListData> listener){
        // Reads collect mine with method 0 and returns CollectListData.
        return sendRequest(0, collectMineUrl,data,listener);
    }
    // 获取打卡期号相关直播课
    public BaseRequest<BaseResponseData> getCoursesLink(GetCoursesLinkData data,BaseRequest.BaseResponseListener<GetCoursesLinkData.CourseLinkResponseData> listener){
        // Reads courses link with method 0, returning CourseLinkResponseData.
        return sendRequest(0, coursesLinkUrl,data,listener);
    }
    // 推荐课程评论点赞
    public BaseJsonRequest<BaseResponseData> likeRecComment(PostCommentLikeData data,BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData> listener){
        // Rec-course mirror of likeCourseComment, with the same data and reply classes.
        return sendJsonRequest(1,recCommentLikeUrl,data,listener);
    }
    // 推荐课程评论取消点赞
    public BaseJsonRequest<BaseResponseData> unlikeRecComment(PostCommentLikeData data,BaseRequest.BaseResponseListener<PostCommentLikeData.CommentLikeData> listener){
        // Rec-course mirror of unlikeCourseComment on the rec unlike endpoint.
        return sendJsonRequest(1,recCommentUnlikeUrl,data,listener);
    }
    // 打卡课程删除评论
    public BaseJsonRequest<BaseResponseData> removeCourseComment(PostCommentRemoveData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // PostCommentRemoveData is shared with removeRecComment; the endpoint picks which comment
        // family is touched.
        return sendJsonRequest(1,coursesCommentDeleteUrl,data,listener);
    }
    // 推荐课删除评论
    public BaseJsonRequest<BaseResponseData> removeRecComment(PostCommentRemoveData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // JSON path to rec comment delete with bare-response reply.
        return sendJsonRequest(1,recCommentDeleteUrl,data,listener);
    }
    // 提交推荐课评论
    public BaseJsonRequest<BaseResponseData> postRecComment(ClockData data,BaseRequest.BaseResponseListener<BaseResponseData> listener){
        // Takes ClockData like postCourseComment, sent to recCommentUrl instead.
        return sendJsonRequest(1,recCommentUrl,data,listener);
    }
    // 推荐课的评论列表-按照打卡状态
    public BaseRequest<BaseResponseData> getRecCommentStars(GetRecCommentStarData data,BaseRequest.BaseResponseListener<GetCoursesCommentData.CourseStarCommentData> listener){
        // Returns the same CourseStarCommentData as getCoursesCommentStars, from the rec comments
        // star endpoint.
        return sendRequest(0, recCommentsStarUrl,data,listener);
    }
    // 推广海报图片
    public BaseRequest<BaseResponseData> getPromotionImage(GetUsersPromotionImageData data, BaseRequest.BaseResponseListener<GetUsersPromotionImageData.UsersPromotionImageResponse> listener) {
        // Reads users promotion image with method 0, returning UsersPromotionImageResponse.
        return sendRequest(0,usersPromotionImageUrl,data,listener);
    }
    // 活动假
    public BaseRequest<BaseResponseData> getEvents(GetEventsData data,BaseRequest.BaseResponseListener<GetEventsData.GetEventsResponseData> listener){
        // Reads columns event with method 0; the reply class is nested in GetEventsData.
        return sendRequest(0, columnsEventUrl,data,listener);
    }
    // 获取专属作业列表
    public BaseRequest<BaseResponseData> getClassworkList(ClassworkListData data, BaseRequest.BaseResponseListener<ClassworkListData.ClassworkListResponse> listener) {
        // Reads homework list with method 0, returning ClassworkListResponse.
        return sendRequest(0, homeworkListUrl,data,listener);
    }
    // 获取学生信息
    public BaseRequest<BaseResponseData> getStudentInfo(GetStudentInfoData data, BaseRequest.BaseResponseListener<StudentInfo> listener) {
        // homeworkUserUrl serves both this read (plain path, method 0) and postStudentInfo (JSON
        // path, method 1); both expect StudentInfo.
        return sendRequest(0, homeworkUserUrl,data,listener);
    }
    // 获取学生姓名列表
    public BaseRequest<BaseResponseData> getStudentDict(GetStudentDictData data, BaseRequest.BaseResponseListener<GetStudentDictData.StudentDictResponse> listener) {
        // The data class comes from the net package rather than net.data, unlike the other
        // homework calls; the call itself is an ordinary plain-path read.
        return sendRequest(0, homeworkUserDictUrl, data, listener);
    }
    // 设置学生信息
    public BaseJsonRequest<BaseResponseData> postStudentInfo(BaseJsonRequestData data, BaseRequest.BaseResponseListener<StudentInfo> listener) {
        // Typed on base BaseJsonRequestData and returns StudentInfo, so the saved record comes
        // back in the same shape as getStudentInfo.
        return sendJsonRequest(1,homeworkUserUrl,data,listener);
    }
    // 获取课程作业
    public BaseRequest<BaseResponseData> getClasswork(GetClassworkData data,BaseRequest.BaseResponseListener<GetClassworkData.ClassworkResponse> listener) {
        // GetClassworkData and ClassworkResponse are shared with getOtherClasswork; only the
        // endpoint differs.
        return sendRequest(0, homeworkUrl,data,listener);
    }
    // 获取作业的回答
    public BaseRequest<BaseResponseData> getClassworkAnswers(GetClassworkAnswerData data, BaseRequest.BaseResponseListener<GetClassworkAnswerData.GetClassworkAnswersResponse> listener) {
        // Reads homework answer list with method 0, returning GetClassworkAnswersResponse.
        return sendRequest(0, homeworkAnswerListUrl,data,listener);
    }
    // 喜欢回答
    public BaseJsonRequest<BaseResponseData> likeAnswer(PostAnswerLikeData data,BaseRequest.BaseResponseListener<PostAnswerLikeData.AnswerLikeResponse> listener) {
        // Like and unlike share PostAnswerLikeData and AnswerLikeResponse, so only the chosen
        // method sets the action.
        return sendJsonRequest(1, homeworkAnswerLikeUrl,data,listener);
    }
    // 取消喜欢回答
    public BaseJsonRequest<BaseResponseData> unlikeAnswer(PostAnswerLikeData data,BaseRequest.BaseResponseListener<PostAnswerLikeData.AnswerLikeResponse> listener) {
        // Mirror of likeAnswer on the unlike endpoint; this class does not track liked state.
        return sendJsonRequest(1, homeworkAnswerUnlikeUrl,data,listener);
    }
    // 获取我的回答
    public BaseRequest<BaseResponseData> getHomeworkAnswer(GetHomeWorkAnswerData data, BaseRequest.BaseResponseListener<GetHomeWorkAnswerData.HomeWorkAnswerData> listener) {
        // Reads the homework answer path with method 0, returning HomeWorkAnswerData.
        return sendRequest(0, homeworkAnswerUrl,data,listener);
    }
    // 保存回答
    public BaseJsonRequest<BaseResponseData> saveHomeworkAnswer(SaveHomeworkAnswerData data,BaseRequest.BaseResponseListener<GetHomeWorkAnswerData.HomeWorkAnswerData> listener) {
        // Save returns HomeWorkAnswerData, the same class as getHomeworkAnswer, while submit
        // returns only common fields; save and submit are separate endpoints.
        return sendJsonRequest(1, homeworkAnswerSaveUrl,data,listener);
    }
    // 提交回答
    public BaseJsonRequest<BaseResponseData> submitHomeworkAnswer(SubmitHomeworkAnswerData data,BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to homework answer submit; this class does not require a prior save.
        return sendJsonRequest(1, homeworkAnswerSubmitUrl,data,listener);
    }
    // 获取他人作业
    public BaseRequest<BaseResponseData> getOtherClasswork(GetClassworkData data,BaseRequest.BaseResponseListener<GetClassworkData.ClassworkResponse> listener) {
        // Same data and reply classes as getClasswork, directed at homework other.
        return sendRequest(0, homeworkOtherUrl,data,listener);
    }
    // 获取学习进度证书
    public BaseRequest<BaseResponseData> getStudyProgressCert(GetStudyProgressCertData data,BaseRequest.BaseResponseListener<GetStudyProgressCertData.GetStudyProgressCertResponse> listener){
        // Reads albums audio cert with method 0, returning GetStudyProgressCertResponse.
        return sendRequest(0, albumsAudioCertUrl,data,listener);
    }
//  获取课程直播间搜索
    public BaseRequest<BaseResponseData> searchLive(DoLiveSearchData data,BaseRequest.BaseResponseListener<DoLiveSearchData.LiveSearchResponseData> listener){
        // Reads lives search with method 0, returning LiveSearchResponseData.
        return sendRequest(0, livesSearchUrl,data,listener);
    }

    /**
     * Same inputs and reply as getChatroomMessages, sent to the admin sub-path of chatroom
     * messages.
     */
    public BaseRequest<BaseResponseData> getAdminChatroomMessages(ChatroomMessageData data, BaseRequest.BaseResponseListener<ChatroomMessageData.ChatroomMessageResponse> listener) {
        return sendRequest(0, chatroomMessagesAdminUrl,data,listener);
    }

    //获取上传凭证（网盘）
    public BaseRequest<BaseResponseData> getUploadAuth(GetUploadAuthData data, BaseRequest.BaseResponseListener<GetUploadAuthData.GetUploadAuthResponseData> listener) {
        // The file-storage calls from here through getPanFilePlayAuth build their URLs on
        // UserSessionManager.sourceTag instead of referrer, so they resolve against a different
        // base string.
        return sendRequest(0, uploadAuthUrl,data,listener);
    }
    //上传名称（网盘）
    public BaseJsonRequest<BaseResponseData> postUploadObjectKey(PostUploadNameData data, BaseRequest.BaseResponseListener<PostUploadNameData.PostUploadNameResponse> listener) {
        // Sends the object key as JSON and returns PostUploadNameResponse.
        return sendJsonRequest(1, uploadObjectKeyUrl,data,listener);
    }
    //拉取文件列表（网盘）
    public BaseRequest<BaseResponseData> getPanAllFiles(GetPanAllFileData data, BaseRequest.BaseResponseListener<GetPanAllFileData.PanAllFileDataResponse> listener) {
        // panDirUrl with method 0 lists files; createPanDir uses the same URL with method 1 and
        // the JSON path.
        return sendRequest(0, panDirUrl,data,listener);
    }
    //创建目录（网盘）
    public BaseJsonRequest<BaseResponseData> createPanDir(CreateDirData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // Creates a directory on panDirUrl through the JSON path, returning only common fields.
        return sendJsonRequest(1, panDirUrl,data,listener);
    }
    //重命名（网盘）
    public BaseJsonRequest<BaseResponseData> renamePanFile(RenameFileData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to the storage rename endpoint with bare-response reply.
        return sendJsonRequest(1, panRenameUrl,data,listener);
    }
    //移动（网盘）
    public BaseJsonRequest<BaseResponseData> movePanFile(MoveFileData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to the storage move endpoint with bare-response reply.
        return sendJsonRequest(1, panMoveUrl,data,listener);
    }
    //删除（网盘）
    public BaseJsonRequest<BaseResponseData> deletePanFile(DeleteFileData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // Delete goes to panDeleteUrl; the recycle-bin actions below use separate recycle
        // sub-paths.
        return sendJsonRequest(1, panDeleteUrl,data,listener);
    }
    //查询回收列表（网盘）
    public BaseRequest<BaseResponseData> getPanRecycle(GetPanRecycleData data, BaseRequest.BaseResponseListener<GetPanRecycleData.PanRecycleResponse> listener) {
        // Reads the recycle list with method 0, returning PanRecycleResponse.
        return sendRequest(0, panRecycleUrl,data,listener);
    }
    //彻底删除（网盘）
    public BaseJsonRequest<BaseResponseData> deletePanRecycle(PostPanRecycleData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // Permanent delete and revert share PostPanRecycleData, so only the endpoint decides which
        // happens.
        return sendJsonRequest(1, panRecycleDeleteUrl,data,listener);
    }
    //还原（网盘）
    public BaseJsonRequest<BaseResponseData> revertPanRecycle(PostPanRecycleData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to recycle revert, with the same data class as deletePanRecycle.
        return sendJsonRequest(1, panRecycleRevertUrl,data,listener);
    }
    //清空回收站（网盘）
    public BaseJsonRequest<BaseResponseData> clearPanRecycle(BaseJsonRequestData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // Typed on base BaseJsonRequestData; the body is whatever subclass the caller passes.
        return sendJsonRequest(1, panRecycleClearUrl,data,listener);
    }
    //获取文件状态
    public BaseRequest<BaseResponseData> getPanFileStatus(GetPanFileStatusData data, BaseRequest.BaseResponseListener<GetPanFileStatusData.GetPanFileStatusResponse> listener) {
        // Reads file status from the sourceTag base with method 0.
        return sendRequest(0, panFileStatusUrl,data,listener);
    }
    //音频文件播放鉴权（网盘）
    public BaseRequest<BaseResponseData> getPanFilePlayAuth(GetVideoPlayAuthRequest data, BaseRequest.BaseResponseListener<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse> listener) {
        // Play-auth call on the storage base, sharing data and reply classes with the other
        // play-auth calls.
        return sendRequest(0, panFilePlayAuthUrl,data,listener);
    }
    //创建课程
    public BaseJsonRequest<BaseResponseData> postCreateCourse(CreateCourseData data, BaseRequest.BaseResponseListener<CreateCourseData.CreateCourseResponse> listener) {
        // open3rdDevelopUrl is used for creation here (JSON, method 1) and for the status query in
        // getCreatedCourse (plain, method 0); both expect CreateCourseResponse.
        return sendJsonRequest(1, open3rdDevelopUrl,data,listener);
    }
    //查询创建状态
    public BaseRequest<BaseResponseData> getCreatedCourse(GetCreatedCourseData data, BaseRequest.BaseResponseListener<CreateCourseData.CreateCourseResponse> listener) {
        // Same URL as postCreateCourse but the plain path with method 0 and GetCreatedCourseData.
        return sendRequest(0, open3rdDevelopUrl,data,listener);
    }
    //获取编辑页数据 (创课)
    public BaseRequest<BaseResponseData> getEditCoursePage(GetEditCoursePageData data, BaseRequest.BaseResponseListener<GetEditCoursePageData.EditCoursePageData> listener) {
        // Reads from courses content under open3rd develop, while saveEditCoursePage writes
        // through courses edit.
        return sendRequest(0, open3rdCoursesContentUrl,data,listener);
    }
    //编辑页保存(创课)
    public BaseJsonRequest<BaseResponseData> saveEditCoursePage(SaveEditCoursePageData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to open3rd courses edit with bare-response reply.
        return sendJsonRequest(1, open3rdCoursesEditUrl,data,listener);
    }
    //获取课程详情(创课)
    public BaseRequest<BaseResponseData> getEditAlbumDetail(GetEditAlbumDetailData data, BaseRequest.BaseResponseListener<GetEditAlbumDetailData.EditAlbumDetailData> listener) {
        // Reads detail content under open3rd develop, returning EditAlbumDetailData.
        return sendRequest(0, open3rdDetailContentUrl,data,listener);
    }
    //保存课程详情(创课)
    public BaseJsonRequest<BaseResponseData> saveEditAlbumDetail(SaveEditAlbumDetailData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to detail edit; only common fields come back.
        return sendJsonRequest(1, open3rdDetailEditUrl,data,listener);
    }
    //获取课程列表(创课)
    public BaseRequest<BaseResponseData> getMyCreatedCourses(GetMyCreatedCoursesData data, BaseRequest.BaseResponseListener<GetMyCreatedCoursesData.MyCreatedCoursesResponse> listener) {
        // Reads the open3rd develop list with method 0, returning MyCreatedCoursesResponse.
        return sendRequest(0, open3rdListUrl,data,listener);
    }
    //新建章节
    public BaseJsonRequest<BaseResponseData> addCourse(AddCourseData data, BaseRequest.BaseResponseListener<AddCourseData.AddCourseResponse> listener) {
        // JSON path to courses add, returning AddCourseResponse.
        return sendJsonRequest(1, open3rdCoursesAddUrl,data,listener);
    }
    //删除章节
    public BaseJsonRequest<BaseResponseData> deleteCourse(DeleteCourseData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to courses delete with bare-response reply.
        return sendJsonRequest(1, open3rdCoursesDeleteUrl,data,listener);
    }
    //课程关联网盘文件
    public BaseJsonRequest<BaseResponseData> changeCourseFile(CourseChangeFileData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to courses file, linking a course to storage content, with bare-response
        // reply.
        return sendJsonRequest(1, open3rdCoursesFileUrl,data,listener);
    }
    //章节重命名
    public BaseJsonRequest<BaseResponseData> renameCourse(RenameCourseData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to courses rename with bare-response reply.
        return sendJsonRequest(1, open3rdCoursesRenameUrl,data,listener);
    }
    //修改课程封面
    public BaseJsonRequest<BaseResponseData> modifyCourseCover(ModiryCourseCoverData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // Takes ModiryCourseCoverData and posts it to cover modify; modifyCourseTopCover uses a
        // separate top modify endpoint.
        return sendJsonRequest(1, open3rdCoverModifyUrl,data,listener);
    }
    //设置课程是否可编辑
    public BaseJsonRequest<BaseResponseData> setCourseEditable(CourseEditableData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to the editable endpoint with bare-response reply.
        return sendJsonRequest(1, open3rdEditableUrl,data,listener);
    }
    //课程移动
    public BaseJsonRequest<BaseResponseData> reorderCourses(ReorderCoursesData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to reorder with bare-response reply.
        return sendJsonRequest(1, open3rdReorderUrl,data,listener);
    }
    //创课配置
    public BaseJsonRequest<BaseResponseData> configAlbum(ConfigAlbumData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to open3rd config with bare-response reply.
        return sendJsonRequest(1, open3rdConfigUrl,data,listener);
    }
    //发布创课
    public BaseJsonRequest<BaseResponseData> publishAlbum(PublishAlbumData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // open3rdPublishUrl and open3rdPublishSettingUrl hold the same path; publish here sends
        // JSON with method 1, while getPublishSetting reads with method 0.
        return sendJsonRequest(1, open3rdPublishUrl,data,listener);
    }
    //修改置顶封面
    public BaseJsonRequest<BaseResponseData> modifyCourseTopCover(ModifyCourseTopCoverData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to top modify with bare-response reply.
        return sendJsonRequest(1, open3rdTopModifyUrl,data,listener);
    }
    //复制专辑
    public BaseJsonRequest<BaseResponseData> copyAlbum(CopyAlbumData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to open3rd copy with bare-response reply.
        return sendJsonRequest(1, open3rdCopyUrl,data,listener);
    }
    //删除专辑
    public BaseJsonRequest<BaseResponseData> deleteAlbum(DeleteAlbumData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to open3rd delete; this is separate from the storage delete on the sourceTag
        // base.
        return sendJsonRequest(1, open3rdDeleteUrl,data,listener);
    }
    //专辑下线
    public BaseJsonRequest<BaseResponseData> offlineAlbum(OfflineAlbumData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to open3rd offline with bare-response reply.
        return sendJsonRequest(1, open3rdOfflineUrl,data,listener);
    }
    //获取专辑分享海报
    public BaseRequest<BaseResponseData> getAlbumPoster(GetAlbumPosterData data, BaseRequest.BaseResponseListener<GetAlbumPosterData.GetAlbumPosterResponse> listener) {
        // Reads open3rd share with method 0, returning GetAlbumPosterResponse.
        return sendRequest(0, open3rdShareUrl,data,listener);
    }
    //修改专辑名称
    public BaseJsonRequest<BaseResponseData> renameAlbum(RenameAlbumData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // JSON path to open3rd rename; renameCourse uses courses rename for chapters instead.
        return sendJsonRequest(1, open3rdRenameUrl,data,listener);
    }
    //获取创课播放鉴权
    public BaseRequest<BaseResponseData> getCoursePlayAuth(GetVideoPlayAuthRequest data, BaseRequest.BaseResponseListener<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse> listener) {
        // Play-auth call on the open3rd courses video play endpoint, sharing data and reply
        // classes with the other play-auth calls.
        return sendRequest(0, open3rdCoursesVideoPlayUrl,data,listener);
    }
    //创课发布设置
    public BaseRequest<BaseResponseData> getPublishSetting(GetPublishSettingData data, BaseRequest.BaseResponseListener<GetPublishSettingData.PublishSettingResponse> listener) {
        // Reads the publish path with method 0; publishAlbum posts to the same path with method 1.
        return sendRequest(0, open3rdPublishSettingUrl,data,listener);
    }
    //实名认证
    public BaseJsonRequest<BaseResponseData> verifyRealName(VerifiedData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // withdrawRealnameUrl is written here with method 1 and read by getRealName with method 0.
        return sendJsonRequest(1, withdrawRealnameUrl,data,listener);
    }
    //获取实名认证信息
    public BaseRequest<BaseResponseData> getRealName(GetRealNameData data, BaseRequest.BaseResponseListener<GetRealNameData.RealNameDataResponse> listener) {
        // Same URL as verifyRealName through the plain path, returning RealNameDataResponse.
        return sendRequest(0, withdrawRealnameUrl,data,listener);
    }
    //获取总收益
    public BaseRequest<BaseResponseData> getTotalIncome(GetTotalIncome data, BaseRequest.BaseResponseListener<GetTotalIncome.GetTotalIncomeData> listener) {
        // Reads income total with method 0; getSingleIncome returns the same GetTotalIncomeData
        // class.
        return sendRequest(0, withdrawIncomeTotalUrl,data,listener);
    }
    //获取收益概览
    public BaseRequest<BaseResponseData> getIncomeOverview(GetIncomeOverviewData data, BaseRequest.BaseResponseListener<GetIncomeOverviewData.IncomeOverviewDataResponse> listener) {
        // Reads income overview with method 0, returning IncomeOverviewDataResponse.
        return sendRequest(0, withdrawIncomeOverviewUrl,data,listener);
    }
    //查询提现记录列表
    public BaseRequest<BaseResponseData> getCashOutList(GetCashOutListData data, BaseRequest.BaseResponseListener<GetCashOutListData.CashOutData> listener) {
        // Reads the withdraw list with method 0, returning CashOutData.
        return sendRequest(0, withdrawListUrl,data,listener);
    }
    //查询提现概览
    public BaseRequest<BaseResponseData> getCashOutOverview(GetCashOutOverviewData data, BaseRequest.BaseResponseListener<GetCashOutOverviewData.CashOutOverviewData> listener) {
        // Reads the withdraw overview with method 0, returning CashOutOverviewData.
        return sendRequest(0, withdrawOverviewUrl,data,listener);
    }
    //获取提现申请预览
    public BaseRequest<BaseResponseData> getCashOutPreview(GetCashOutPreviewData data, BaseRequest.BaseResponseListener<GetCashOutPreviewData.CashOutPreviewData> listener) {
        // Reads apply preview with method 0, returning CashOutPreviewData.
        return sendRequest(0, withdrawApplyPreviewUrl,data,listener);
    }
    //提交提现申请
    public BaseJsonRequest<BaseResponseData> postCashOut(PostCashOutData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        // Returns only common fields; this class does not require getCashOutPreview before this
        // call.
        return sendJsonRequest(1, withdrawApplyUrl,data,listener);
    }
    //获取提现 wechat  oauth2
    public BaseRequest<BaseResponseData> getWechatReceiveAuth(GetWechatReceiveAuth data, BaseRequest.BaseResponseListener<GetWechatReceiveAuth.WechatReceiveAuthData> listener) {
        // Reads apply oauth2 with method 0, returning WechatReceiveAuthData.
        return sendRequest(0, withdrawApplyOauth2Url,data,listener);
    }
    //查询单笔收益
    public BaseRequest<BaseResponseData> getSingleIncome(GetSingleIncome data, BaseRequest.BaseResponseListener<GetTotalIncome.GetTotalIncomeData> listener) {
        // The reply reuses GetTotalIncomeData, so a single income item has the same shape as the
        // total.
        return sendRequest(0, withdrawIncomeSingleUrl,data,listener);
    }
    // 获取主页列表
    public BaseRequest<BaseResponseData> getIndexTabs(GetIndexTabV3 data, BaseRequest.BaseResponseListener<GetIndexTabV3.IndexTabV3Data> listener){
        // Reads the v3 index tabs path with method 0, returning IndexTabV3Data.
        return sendRequest(0,indexTabsUrl,data,listener);
    }
    // 获取最近阅读页
    public BaseRequest<BaseResponseData> getReading(GetReadingData data, BaseRequest.BaseResponseListener<GetReadingData.GetReadingResponseData> listener){
        // Reads columns v3 reading with method 0, returning GetReadingResponseData.
        return sendRequest(0,columnsReadingUrl,data,listener);
    }
    // 获取栏目页
    public BaseRequest<BaseResponseData> getColumnHomePage(GetColumnDetailData data, BaseRequest.BaseResponseListener<GetHomePageData.HomePageData> listener){
        // Fourth user of columnsUrl; it expects the same HomePageData class as getHomePage, which
        // reads the v3 index instead.
        return sendRequest(0,columnsUrl,data,listener);
    }



    /**
     * These endpoint strings are concatenated once, when RequestApi is initialized, which happens
     * at the first getInstance call; changing UserSessionManager.referrer or sourceTag after that
     * leaves them as they were.
     */
    private static final String
            refreshTokenUrl = UserSessionManager.referrer + "/users/token/refresh";



    private static final String
            wechatOauth2BindUrl = UserSessionManager.referrer + "/users/wechat/oauth2/bind";
    private static final String
            wechatOauth2Url = UserSessionManager.referrer + "/users/wechat/oauth2";
    private static final String
            loginUrl = UserSessionManager.referrer + "/users/login";
    /**
     * Public, unlike every other endpoint constant here, so other classes can read it; it is still
     * fixed at class initialization from referrer.
     */
    public static final String
            resTokenUrl = UserSessionManager.referrer + "/res/token";


    private static final String
            versionUrl = UserSessionManager.referrer + "/version/get";
    private static final String
            profileUrl = UserSessionManager.referrer + "/users/profile";
    private static final String
            captchaUrl = UserSessionManager.referrer + "/users/captcha";
    private static final String
            passwordResetUrl = UserSessionManager.referrer + "/users/password/reset";
    private static final String
            feedbackUrl = UserSessionManager.referrer + "/users/feedback";
    private static final String
            passwordModifyUrl = UserSessionManager.referrer + "/users/password/modify";
    private static final String
            phoneBindUrl = UserSessionManager.referrer + "/users/phone/bind";
    /**
     * Carries a v2 suffix, so the exchange call targets that revision of the path.
     */
    private static final String
            exchangeUrl = UserSessionManager.referrer + "/orders/exchange/v2";
    private static final String
            ordersHistoryUrl = UserSessionManager.referrer + "/orders/history";
    private static final String
            messagesListUrl = UserSessionManager.referrer + "/messages/list";
    private static final String
            coursesCommentUrl = UserSessionManager.referrer + "/courses/comment";
    private static final String
            recCommentUrl = UserSessionManager.referrer + "/rec/comment";
    private static final String
            messagesRemoveUrl = UserSessionManager.referrer + "/messages/remove";
    private static final String
            bootUrl = UserSessionManager.referrer + "/users/boot";
    private static final String
            albumCommentsUrl = UserSessionManager.referrer + "/albums/comments";
    private static final String
            albumContentUrl = UserSessionManager.referrer + "/albums/content";
    /**
     * Carries a v2 suffix, unlike the other category-style reads.
     */
    private static final String
            categoriesUrl = UserSessionManager.referrer + "/categories/v2";
    private static final String
            coursesCommentsUrl = UserSessionManager.referrer + "/courses/comments";
    private static final String
            coursesCommentStarUrl = UserSessionManager.referrer + "/courses/comments/star";
    private static final String
            coursesCommentLikeUrl = UserSessionManager.referrer + "/courses/comment/like";
    private static final String
            recCommentLikeUrl = UserSessionManager.referrer + "/rec/comment/like";
    private static final String
            coursesCommentUnlikeUrl = UserSessionManager.referrer + "/courses/comment/unlike";
    private static final String
            recCommentUnlikeUrl = UserSessionManager.referrer + "/rec/comment/unlike";
    private static final String
            ordersUnionUrl = UserSessionManager.referrer + "/orders/union";
    /**
     * Bare albums path; the album sub-paths below extend it.
     */
    private static final String
            albumsUrl = UserSessionManager.referrer + "/albums";
    private static final String
            ordersPrepayUrl = UserSessionManager.referrer + "/orders/prepay";
    /**
     * Holds the same path as ordersQueryUrl, so both names point at one endpoint.
     */
    private static final String
            ordersUrl = UserSessionManager.referrer + "/orders";
    private static final String
            seriesUrl = UserSessionManager.referrer + "/series";
    private static final String
            albumsBoughtUrl = UserSessionManager.referrer + "/albums/bought/v2";
    private static final String
            livesBoughtUrl = UserSessionManager.referrer + "/lives/bought/v2";

    private static final String
            coursesAnswerTopUrl = UserSessionManager.referrer + "/courses/answer/top";
    private static final String
            coursesAnswerOthersUrl = UserSessionManager.referrer + "/courses/answer/others";
    private static final String
            albumsAudioUrl = UserSessionManager.referrer + "/albums/audio";
    private static final String
            albumsAudioListUrl = UserSessionManager.referrer + "/albums/audio/list";
    private static final String
            livesUrl = UserSessionManager.referrer + "/lives";
    private static final String
            messagesBadgeUrl = UserSessionManager.referrer + "/messages/badge";
    private static final String
            couponsMineUrl = UserSessionManager.referrer + "/coupons/mine";
    private static final String
            videosUrl = UserSessionManager.referrer + "/videos";
    private static final String
            livesAddressUrl = UserSessionManager.referrer + "/lives/address";
    private static final String
            chatroomMessagesUrl = UserSessionManager.referrer + "/chatroom/messages";
    private static final String
            superfreeMineUrl = UserSessionManager.referrer + "/superfree/mine";
    private static final String
            superfreeUseUrl = UserSessionManager.referrer + "/superfree/use";
    private static final String
            superfreeOrderUrl= UserSessionManager.referrer + "/superfree/order";
    private static final String
            albumsCommentLabelUrl = UserSessionManager.referrer + "/albums/comment/label";
    private static final String
            recCommentLabelUrl = UserSessionManager.referrer + "/rec/comment/label";

    /**
     * The home page read uses the v3 index under columns.
     */
    private static final String
            columnsIndexUrl = UserSessionManager.referrer + "/columns/v3/index";
    private static final String
            columnsEnglishUrl = UserSessionManager.referrer + "/columns/english";
    private static final String
            popupsUrl = UserSessionManager.referrer + "/popups";
    private static final String
            popupsConsumeUrl = UserSessionManager.referrer + "/popups/consume";
    /**
     * Shared by getColumnDetail, getBookColumn, getBookIndex and getColumnHomePage.
     */
    private static final String
            columnsUrl = UserSessionManager.referrer + "/columns";

    private static final String
            booksMarkUrl = UserSessionManager.referrer + "/books/mark";
    private static final String
            albumsBookUrl = UserSessionManager.referrer + "/albums/book";
    private static final String
            booksPointsVerifyUrl = UserSessionManager.referrer + "/books/points/verify";
    private static final String
            booksShareUrl = UserSessionManager.referrer + "/books/share";
    private static final String
            booksVipRedeemUrl = UserSessionManager.referrer + "/books/vip/redeem";
    private static final String
            booksVipPointsLogUrl = UserSessionManager.referrer + "/books/vip/points/log";
    private static final String
            booksVipMineUrl = UserSessionManager.referrer + "/books/vip/mine";
    private static final String
            ordersSalesFeatureUrl = UserSessionManager.referrer + "/orders/sales/feature";
    private static final String
            ordersShareDiscountUrl = UserSessionManager.referrer + "/orders/share/discount";
    private static final String
            opensTagsUrl = UserSessionManager.referrer + "/opens/tags";
    private static final String
            opensUrl = UserSessionManager.referrer + "/opens";
    private static final String
            searchHotwordUrl = UserSessionManager.referrer + "/search/hotword";
    private static final String
            searchQueryUrl = UserSessionManager.referrer + "/search/query";
    private static final String
            searchSuggestUrl = UserSessionManager.referrer + "/search/suggest";
    /**
     * Same path as ordersUrl; getOrdersUnionById reads through it.
     */
    private static final String
            ordersQueryUrl = UserSessionManager.referrer + "/orders";
    private static final String
            coursesContentUrl = UserSessionManager.referrer + "/courses/content";
    private static final String
            videosPlayUrl = UserSessionManager.referrer + "/videos/play";
    private static final String
            albumsAudioMixedPlayUrl = UserSessionManager.referrer + "/albums/audio/mixed/play";
    private static final String
            albumsAudioMixedUrl = UserSessionManager.referrer + "/albums/audio/mixed";
    private static final String
            albumsAudioMixedMarkUrl = UserSessionManager.referrer + "/albums/audio/mixed/mark";
    private static final String
            albumsAudioModeUrl = UserSessionManager.referrer + "/albums/audio/mode";
    private static final String
            albumsAudioMarkUrl = UserSessionManager.referrer + "/albums/audio/mark";
    private static final String
            videosMarkUrl = UserSessionManager.referrer + "/videos/mark";
    private static final String
            livesMarkUrl = UserSessionManager.referrer + "/lives/mark";
    private static final String
            videosIntroUrl = UserSessionManager.referrer + "/videos/intro";
    private static final String
            videosMetaUrl = UserSessionManager.referrer + "/videos/meta";
    private static final String
            albumsAudioMixedMetaUrl = UserSessionManager.referrer + "/albums/audio/mixed/meta";
    private static final String
            freeMoreUrl = UserSessionManager.referrer + "/free/more";
    private static final String
            freeAllUrl = UserSessionManager.referrer + "/free/all";

    /**
     * Bare rec path; rec audio list, video play, mark and comment endpoints extend it.
     */
    private static final String
            recUrl = UserSessionManager.referrer + "/rec";

    private static final String recAudioListUrl = UserSessionManager.referrer + "/rec/audio/list";

    private static final String recVideoPlayUrl = UserSessionManager.referrer + "/rec/video/play";
    private static final String packagesUrl = UserSessionManager.referrer + "/packages";
    private static final String freeAudioUrl = UserSessionManager.referrer + "/free/audio";
    private static final String albumsFileUrl = UserSessionManager.referrer + "/albums/file";
    private static final String videosFileUrl = UserSessionManager.referrer + "/videos/file";
    private static final String shareUrl = UserSessionManager.referrer + "/share";
    private static final String shareCallbackUrl = UserSessionManager.referrer + "/share/callback";
    private static final String studyRecordUploadUrl = UserSessionManager.referrer + "/study/record/upload";
    private static final String studyRecordMineUrl = UserSessionManager.referrer + "/study/record/mine";
    private static final String videosSizeUrl = UserSessionManager.referrer + "/videos/size";
    private static final String albumsAudioMixedSizeUrl = UserSessionManager.referrer + "/albums/audio/mixed/size";
    private static final String shareListUrl = UserSessionManager.referrer + "/share/list";
    /**
     * The book endpoints in this run all sit under the columns book v3 prefix.
     */
    private static final String columnsBookShapesUrl = UserSessionManager.referrer + "/columns/book/v3/shapes";
    private static final String columnsBookThemesUrl = UserSessionManager.referrer + "/columns/book/v3/themes";
    private static final String columnsBookAllUrl = UserSessionManager.referrer + "/columns/book/v3/all";
    private static final String columnsBookThemeUrl = UserSessionManager.referrer + "/columns/book/v3/theme";
    private static final String recMarkUrl = UserSessionManager.referrer + "/rec/mark";
    private static final String columnsBookAllIdsUrl = UserSessionManager.referrer + "/columns/book/v3/all/ids";
    private static final String usersPromotionRuleUrl = UserSessionManager.referrer + "/users/promotion/rule";
    private static final String usersPromotionImageUrl = UserSessionManager.referrer + "/users/promotion/image";
    private static final String columnsEventUrl = UserSessionManager.referrer + "/columns/event";

    private static final String homeworkListUrl = UserSessionManager.referrer + "/homework/list"; // 获取专属作业列表
    private static final String homeworkUserUrl = UserSessionManager.referrer + "/homework/user"; // 获取学生信息
    private static final String homeworkUserDictUrl = UserSessionManager.referrer + "/homework/user/dict";// 获取昵称列表
    private static final String homeworkUrl = UserSessionManager.referrer + "/homework";// 获取课程作业信息
    private static final String homeworkAnswerListUrl = UserSessionManager.referrer + "/homework/answer/list";// 获取回答列表
    private static final String homeworkAnswerLikeUrl = UserSessionManager.referrer + "/homework/answer/like";// 喜欢回答
    private static final String homeworkAnswerUnlikeUrl = UserSessionManager.referrer + "/homework/answer/unlike";// 取消喜欢回答
    private static final String homeworkAnswerUrl = UserSessionManager.referrer + "/homework/answer"; //获取我的回答
    private static final String homeworkAnswerSaveUrl = UserSessionManager.referrer + "/homework/answer/save"; // 保存回答
    private static final String homeworkAnswerSubmitUrl = UserSessionManager.referrer + "/homework/answer/submit"; // 提交回答
    private static final String homeworkOtherUrl = UserSessionManager.referrer + "/homework/other"; // 获取他人作业
    private static final String videosAudioListUrl = UserSessionManager.referrer + "/videos/audio/list"; // 获取本地音频列表
    private static final String downloadMetaUrl = UserSessionManager.referrer + "/download/meta"; // 计算批量音频旧产品课大小
    private static final String livesAdminUrl = UserSessionManager.referrer + "/lives/admin"; // 获取直播主讲老师
    private static final String collectUrl = UserSessionManager.referrer + "/collect";
    private static final String collectCancelUrl = UserSessionManager.referrer + "/collect/cancel";
    private static final String collectMineUrl = UserSessionManager.referrer + "/collect/mine";
    private static final String coursesLinkUrl = UserSessionManager.referrer + "/courses/link";
    private static final String recCommentsUrl = UserSessionManager.referrer + "/rec/comments";
    private static final String recCommentDeleteUrl = UserSessionManager.referrer + "/rec/comment/delete";
    private static final String coursesCommentDeleteUrl = UserSessionManager.referrer + "/courses/comment/delete";
    private static final String recCommentsStarUrl = UserSessionManager.referrer + "/rec/comments/star";
    private static final String albumsAudioProgressUrl = UserSessionManager.referrer + "/albums/audio/progress";
    private static final String albumsAudioCertUrl = UserSessionManager.referrer + "/albums/audio/cert";
    private static final String coursesAdsUrl = UserSessionManager.referrer + "/courses/ads";
    private static final String livesSearchUrl = UserSessionManager.referrer + "/lives/search";

    private static final String chatroomMessagesAdminUrl = UserSessionManager.referrer + "/chatroom/messages/admin";

    /**
     * The storage endpoints here use sourceTag as their base instead of referrer.
     */
    private static final String uploadAuthUrl = UserSessionManager.sourceTag + "/upload/auth";
    private static final String uploadObjectKeyUrl = UserSessionManager.sourceTag + "/upload/object/key";
    /**
     * Used both to list files (method 0) and to create a directory (method 1).
     */
    private static final String panDirUrl = UserSessionManager.sourceTag + "/dir";
    private static final String panRenameUrl = UserSessionManager.sourceTag + "/rename";
    private static final String panMoveUrl = UserSessionManager.sourceTag + "/move";
    private static final String panDeleteUrl = UserSessionManager.sourceTag + "/delete";
    private static final String panFilePlayAuthUrl = UserSessionManager.sourceTag + "/file/play/auth";
    private static final String panRecycleUrl = UserSessionManager.sourceTag + "/recycle";
    private static final String panRecycleDeleteUrl = UserSessionManager.sourceTag + "/recycle/delete";
    private static final String panRecycleRevertUrl = UserSessionManager.sourceTag + "/recycle/revert";
    private static final String panRecycleClearUrl = UserSessionManager.sourceTag + "/recycle/clear";
    private static final String panFileStatusUrl = UserSessionManager.sourceTag +"/file/status";
    /**
     * Base of the course-creation group, also used directly by postCreateCourse and
     * getCreatedCourse.
     */
    private static final String open3rdDevelopUrl =  UserSessionManager.referrer+"/open3rd/develop";
    private static final String open3rdCoursesContentUrl =  UserSessionManager.referrer+"/open3rd/develop/courses/content";
    private static final String open3rdCoursesEditUrl =  UserSessionManager.referrer+"/open3rd/develop/courses/edit";
    private static final String open3rdDetailContentUrl =  UserSessionManager.referrer+"/open3rd/develop/detail/content";
    private static final String open3rdDetailEditUrl =  UserSessionManager.referrer+"/open3rd/develop/detail/edit";
    private static final String open3rdListUrl =  UserSessionManager.referrer+"/open3rd/develop/list";
    private static final String open3rdCoursesAddUrl =  UserSessionManager.referrer+"/open3rd/develop/courses/add";
    private static final String open3rdCoursesDeleteUrl =  UserSessionManager.referrer+"/open3rd/develop/courses/delete";
    private static final String open3rdCoursesFileUrl =  UserSessionManager.referrer+"/open3rd/develop/courses/file";
    private static final String open3rdCoursesRenameUrl =  UserSessionManager.referrer+"/open3rd/develop/courses/rename";
    private static final String open3rdCoverModifyUrl =  UserSessionManager.referrer+"/open3rd/develop/cover/modify";
    private static final String open3rdEditableUrl =  UserSessionManager.referrer+"/open3rd/develop/editable";
    private static final String open3rdReorderUrl =  UserSessionManager.referrer+"/open3rd/develop/reorder";
    private static final String open3rdConfigUrl =  UserSessionManager.referrer+"/open3rd/develop/config";
    private static final String open3rdPublishUrl =  UserSessionManager.referrer+"/open3rd/develop/publish";
    private static final String open3rdTopModifyUrl =  UserSessionManager.referrer+"/open3rd/develop/top/modify";
    private static final String open3rdCopyUrl =  UserSessionManager.referrer+"/open3rd/develop/copy";
    private static final String open3rdDeleteUrl =  UserSessionManager.referrer+"/open3rd/develop/delete";
    private static final String open3rdOfflineUrl =  UserSessionManager.referrer+"/open3rd/develop/offline";
    private static final String open3rdShareUrl =  UserSessionManager.referrer+"/open3rd/develop/share";
    private static final String open3rdRenameUrl =  UserSessionManager.referrer+"/open3rd/develop/rename";
    private static final String open3rdCoursesVideoPlayUrl =  UserSessionManager.referrer+"/open3rd/develop/courses/video/play";
    /**
     * Same path as open3rdPublishUrl; getPublishSetting differs from publishAlbum only by method
     * value and helper.
     */
    private static final String open3rdPublishSettingUrl =  UserSessionManager.referrer+"/open3rd/develop/publish";

    /**
     * Withdraw endpoints sit under the open3rd prefix; realname serves both the read and the write
     * call.
     */
    private static final String withdrawRealnameUrl =  UserSessionManager.referrer+"/open3rd/withdraw/realname";
    private static final String withdrawIncomeTotalUrl =  UserSessionManager.referrer+"/open3rd/withdraw/income/total";
    private static final String withdrawIncomeOverviewUrl =  UserSessionManager.referrer+"/open3rd/withdraw/income/overview";
    private static final String withdrawListUrl =  UserSessionManager.referrer+"/open3rd/withdraw/list";
    private static final String withdrawOverviewUrl =  UserSessionManager.referrer+"/open3rd/withdraw/overview";
    private static final String withdrawApplyPreviewUrl =  UserSessionManager.referrer+"/open3rd/withdraw/apply/preview";
    private static final String withdrawApplyUrl =  UserSessionManager.referrer+"/open3rd/withdraw/apply";
    private static final String withdrawApplyOauth2Url =  UserSessionManager.referrer+"/open3rd/withdraw/apply/oauth2";
    private static final String withdrawIncomeSingleUrl =  UserSessionManager.referrer+"/open3rd/withdraw/income/single";

    /**
     * The index tabs read uses the v3 tabs path.
     */
    private static final String indexTabsUrl =  UserSessionManager.referrer+"/index/v3/tabs";
    private static final String columnsReadingUrl =  UserSessionManager.referrer+"/columns/v3/reading";
}
