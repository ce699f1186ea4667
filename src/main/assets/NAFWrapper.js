/*
 * NAFWrapper: the calls the app's Java makes on the NAF data layer (naf.bundle.js). The getX calls
 * return a function that takes the callback; purchases, recordings and currentChannels read
 * models already loaded.
 */
var NAFWrapper = (function () {
    var model = NAF.model;
    var credentials = null;
    var PROFILE = 'model.state.settings.current.profile';
    var CHANLIST = 'model.state.settings.current.chanList';

    function profile() {
        return model.state.settings.current.profile || {maxAge: 0, lockedChannels: []};
    }

    function picture(item) {
        return item.pictures && item.pictures.length ? item.pictures[0].url : '';
    }

    function channel(id) {
        return model.channels.filter(function (c) {
            return c.id == id;
        })[0] || {};
    }

    function isBlocked(item) {
        return item.channelId != null ? profile().lockedChannels.indexOf(item.channelId) >= 0 : (item.ageRating || 0) > profile().maxAge;
    }

    // The play-next fields an item keeps, when it has them.
    function viewed(item, entry) {
        ['watchNextType', 'bookmark', 'lastViewDate'].forEach(function (key) {
            if (entry[key] != null) {
                item[key] = entry[key];
            }
        });
        return item;
    }

    function vod(title) {
        return viewed({contentType: 'vod', id: title.id, contentId: title.id, name: title.name,
            description: title.description, year: String(title.productionDate), duration: title.durationInSeconds,
            posterUrl: picture(title), isBlocked: isBlocked(title)}, title);
    }

    function recording(rec) {
        return viewed({contentType: 'npvr', id: rec.id, contentId: rec.id, name: rec.name, type: rec.type,
            duration: rec.duration, date: rec.date, channelLogo: picture(channel(rec.channelId)),
            posterUrl: picture(rec), isBlocked: isBlocked(rec)}, rec);
    }

    function item(entry) {
        return entry.contentType == 'npvr' ? recording(entry) : vod(entry);
    }

    function signIn(done) {
        NAF.request('POST', '/session', credentials, function (user) {
            if (user == null) {
                console.log('NAFWrapper: sign-in refused for ' + credentials.userId);
                return;
            }
            model.user = user;
            done(user);
        });
    }

    function selectProfile(id) {
        var found = model.user.profiles.filter(function (p) {
            return p.id == id;
        })[0];
        if (found) {
            NAF.set(PROFILE, found);
            setChannelList(found.chanList);
        }
    }

    // The channels of the list are loaded before the list is announced.
    function setChannelList(id, done) {
        var list = id || profile().chanList;
        NAF.load('model.channels?list=' + encodeURIComponent(list), function () {
            NAF.set(CHANLIST, list);
            if (done) {
                done();
            }
        });
    }

    return {
        model: model,
        on: NAF.on,
        load: NAF.load,

        init: function (user) {
            credentials = user;
            signIn(function (signedIn) {
                model.state.settings.current.profile = signedIn.profiles[0];
                setChannelList(signedIn.profiles[0].chanList, function () {
                    initCallback();
                });
            });
        },

        changeProfile: selectProfile,

        refreshProfile: function (id) {
            signIn(function () {
                if (profile().id == id) {
                    selectProfile(id);
                }
            });
        },

        setChannelList: function (id) {
            setChannelList(id);
        },

        updateLockedChannels: function () {
            signIn(function () {
                selectProfile(profile().id);
            });
        },

        // Marks the titles of the search at path that the current profile may not watch.
        filterSearch: function (term, path) {
            var search = path && NAF.get(path);
            if (search) {
                search.term = term;
                search.results.forEach(function (title) {
                    title.isBlocked = isBlocked(title);
                });
            }
        },

        getPopularStreamedTitles: function (period, count) {
            return function (callback) {
                NAF.load('model.titles?sortBy=' + period + 'Views&order=descending&maxResults=' + count, function () {
                    callback(model.titles.map(vod));
                });
            };
        },

        // The newest titles the user has not bought.
        getRecommendations: function () {
            return function (callback) {
                NAF.load('model.cod.purchases', function () {
                    NAF.load('model.titles?sortBy=productionDate&order=descending', function () {
                        var owned = model.cod.purchases.map(function (t) {
                            return t.id;
                        });
                        callback({results: model.titles.filter(function (t) {
                            return owned.indexOf(t.id) < 0;
                        }).map(vod)});
                    });
                });
            };
        },

        // The play-next items watched part-way, titles and/or recordings.
        getContinueWatching: function (titles, recordings, count) {
            return function (callback) {
                NAF.load('model.playNext', function () {
                    callback({results: model.playNext.filter(function (entry) {
                        return entry.bookmark > 0 && (entry.contentType == 'npvr' ? recordings : titles);
                    }).slice(0, count).map(item)});
                });
            };
        },

        getPlayNext: function () {
            return function (callback) {
                NAF.load('model.playNext', function () {
                    callback(model.playNext.map(item));
                });
            };
        },

        purchases: function () {
            return model.cod.purchases.map(vod);
        },

        recordings: function (count) {
            return model.state.pvr.recordings.slice(0, count).map(recording);
        },

        // The channels of the current list, each showing its logo centred (a locked one shows the
        // blocked poster instead).
        currentChannels: function () {
            return model.channels.map(function (c) {
                var locked = profile().lockedChannels.indexOf(c.id) >= 0;
                return {contentId: c.id, name: c.name, posterUrl: picture(c), centerPoster: !locked, isBlocked: locked};
            });
        }
    };
})();
