/*
 * NAF data layer: the models the app reads, loaded with XMLHttpRequest from the operator's
 * backoffice (Traxis) through the bridge's BO proxy, and change events on model paths.
 */
var NAF = (function () {
    var BO = '/reverseproxy/BO';
    var listeners = {};
    var model = {
        user: null,
        channels: [],
        titles: [],
        playNext: [],
        searches: [],
        cod: {purchases: []},
        state: {pvr: {recordings: []}, settings: {current: {profile: null, chanList: null}}}
    };
    // The Traxis service behind each model path.
    var services = {
        'model.channels': '/channels',
        'model.titles': '/titles',
        'model.playNext': '/playnext',
        'model.searches': '/titles',
        'model.cod.purchases': '/purchases',
        'model.state.pvr.recordings': '/recordings'
    };

    function request(method, path, body, done) {
        var xhr = new XMLHttpRequest();
        xhr.open(method, BO + path);
        xhr.setRequestHeader('Content-Type', 'application/json');
        xhr.onload = function () {
            done(xhr.status == 200 ? JSON.parse(xhr.responseText) : null);
        };
        xhr.onerror = function () {
            done(null);
        };
        xhr.send(body == null ? null : JSON.stringify(body));
    }

    function get(path) {
        return path.split('.').slice(1).reduce(function (node, key) {
            return node == null ? node : node[key];
        }, model);
    }

    function set(path, value) {
        var keys = path.split('.').slice(1);
        var last = keys.pop();
        keys.reduce(function (node, key) {
            return node[key];
        }, model)[last] = value;
        emit(path);
    }

    function on(path, listener) {
        (listeners[path] = listeners[path] || []).push(listener);
    }

    function emit(path) {
        (listeners[path] || []).forEach(function (listener) {
            listener(get(path));
        });
    }

    /**
     * Loads 'model.path?query' from its service and calls back with the model path that holds the
     * reply (each search gets its own, model.searches.N), or null when the load failed.
     */
    function load(uri, callback) {
        var path = uri.split('?')[0];
        var query = uri.indexOf('?') < 0 ? '' : uri.substring(uri.indexOf('?'));
        if (!services[path]) {
            callback(null);
            return;
        }
        request('GET', services[path] + query, null, function (reply) {
            if (reply == null) {
                callback(null);
            } else if (path == 'model.searches') {
                model.searches.push({query: query.substring(1), total: reply.total, results: reply.results});
                callback(path + '.' + (model.searches.length - 1));
            } else {
                set(path, reply.results);
                callback(path);
            }
        });
    }

    return {model: model, request: request, get: get, set: set, on: on, emit: emit, load: load};
})();
