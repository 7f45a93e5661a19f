/* Functions that the HTML of the testcenter macro calls. */
var TestcenterConfluenceIntegration = (function () {
    var resources = '/download/resources/com.cyvafen.testcenter.confluence-integration:testcenter-confluence-integration-resources/';
    var instances = 0;

    return {
        /* A new id for each macro on the page. */
        generateMacroInstanceID: function () {
            instances += 1;
            return instances;
        },

        /* The URL of the icon images/<path>/<file> of this web resource. */
        getImageResourceUrl: function (path, file) {
            return AJS.contextPath() + resources + 'images/' + path + '/' + file;
        },

        /* Asks for the TestCenter password, stores it through the REST API and reloads the page. */
        promptUserForTestCenterLogin: function () {
            var password = window.prompt('TestCenter password:');
            if (password === null || password === '') {
                return;
            }
            var request = new XMLHttpRequest();
            request.open('POST', AJS.contextPath() + '/rest/testcenter/1.0/password');
            request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
            request.setRequestHeader('X-Atlassian-Token', 'no-check');
            request.onload = function () {
                if (request.status < 300) {
                    window.location.reload();
                } else {
                    window.alert('The password was not stored: HTTP ' + request.status);
                }
            };
            request.send('password=' + encodeURIComponent(password));
        }
    };
})();

var TestcenterIntegrationConfiguration = {
    /* Opens the configuration page of the plug-in. */
    openConfigurationPage: function () {
        window.location.href = AJS.contextPath() + '/plugins/servlet/testcenter-configuration';
    }
};
