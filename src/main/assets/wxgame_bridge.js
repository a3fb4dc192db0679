// The page's side of the JS bridge: calls into the app go through WxGameJsBridge.invokeHandler
// (a string parameter as it is, others as JSON),
// answers come back through invokeCallbackHandler, messages from the game through messageHandler.
(function () {
    if (typeof WxGameJsCoreBridge !== 'undefined') {
        return;
    }
    var callbacks = {};
    var nextCallbackId = 1;
    var listeners = [];
    window.WxGameJsCoreBridge = {
        invoke: function (method, param, callback) {
            var callbackId = 0;
            if (typeof callback === 'function') {
                callbackId = nextCallbackId++;
                callbacks[callbackId] = callback;
            }
            WxGameJsBridge.invokeHandler(method, typeof param === 'string' ? param : JSON.stringify(param || {}), callbackId);
        },
        invokeCallbackHandler: function (callbackId, result) {
            var callback = callbacks[callbackId];
            if (callback) {
                delete callbacks[callbackId];
                callback(result);
            }
        },
        onMessage: function (listener) {
            listeners.push(listener);
        },
        messageHandler: function (msg) {
            for (var i = 0; i < listeners.length; i++) {
                listeners[i](msg);
            }
        }
    };
})();
