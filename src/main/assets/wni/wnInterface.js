/*
 * Page side of the native bridge: the native code answers by calling these functions by name,
 * and each hands the answer to the callback the page named.
 */
(function (w) {
    function call(name, args) {
        var fn = typeof name === 'function' ? name : w[name];
        if (typeof fn === 'function') {
            return fn.apply(w, args);
        }
    }
    w.WNResponseJsonDataFromServer = function (url, callback, result, tagId, userData) {
        call(callback, [result, tagId, userData]);
    };
    w.WNResponseSocketDataFromServer = function (trCode, callback, result, tagId, userData) {
        call(callback, [result, tagId, userData]);
    };
})(window);
